package com.zenrirex.widget;

import android.widget.ListAdapter;

/**
 * Marks a {@link ListAdapter} as supporting drag moving mode.
 */
@Deprecated
@SuppressWarnings ("unused")
public interface DragDropListAdapter extends ListAdapter,
    DragNDropListView.OnItemDragNDropListener {

  int getDragMode();
}
