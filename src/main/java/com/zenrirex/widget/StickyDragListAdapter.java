package com.zenrirex.widget;

import android.widget.ListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Marks a {@link ListAdapter} as supporting drag moving mode.
 */
@SuppressWarnings ("unused")
public interface StickyDragListAdapter
    extends ListAdapter,
    StickyDragListView.OnItemDragNDropListener,
    StickyListHeadersAdapter {

  int getDragMode();
}
