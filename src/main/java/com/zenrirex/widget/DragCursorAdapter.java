/*
 * Cursor adapter that shows rows in an order the user sets by dragging, through a positions array
 * where positions[p] is the cursor row shown at list position p. The drag hooks rotate entries of
 * that array, and each override that takes a position passes positions[position] to the superclass
 * instead. Swapping the cursor resets the order to the cursor's own.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Re-mapping logic extends {@link SimpleCursorAdapter} with every position
 * re-mapped from the original cursor order to the wanted order.
 *
 * The {@link DragNDropListView.OnItemDragNDropListener} hooks inform the
 * adapter about the "from" and "to" positions of a dragged item, and the
 * adapter updates its mapping accordingly.
 *
 * {@link #onItemDragStarted(DragNDropListView, View, int, long)} makes the
 * view of the dragged item disappear.
 */
@Deprecated
@SuppressWarnings ("unused")
public class DragCursorAdapter extends SimpleCursorAdapter implements
    DragDropListAdapter {

  int dragMode;
  private int[] positions;
  private boolean remapped;
  // List position of the row to hide, headers excluded; null when no drag is in progress.
  private Integer dragPosition;

  public DragCursorAdapter(Context context, int layout, Cursor c,
                           String[] from, int[] to, int dragMode) {
    super(context, layout, c, from, to, 0);
    this.dragMode = dragMode;

    rebuildPositions();
    remapped = true;
  }

  // Identity mapping 0..n-1 for the current cursor, or an empty array when the cursor is null or
  // has no rows.
  private void rebuildPositions() {
    Cursor c = getCursor();
    positions = new int[0];

    if (c != null && c.moveToFirst()) {
      positions = new int[c.getCount()];

      for (int i = 0; i < positions.length; i++) {
        positions[i] = i;
      }
    }
  }

  @Override
  public int getDragMode() {
    return dragMode;
  }

  @Override
  public void onItemDrop(DragNDropListView parent, View view, int startPosition,
                         int endPosition, long id) {
    // Listener positions count header views, which the mapping does not.
    startPosition -= parent.getHeaderViewsCount();
    endPosition -= parent.getHeaderViewsCount();

    int originalItem = positions[startPosition];

    // Rotates the dragged entry into place: with positions {0,1,2,3}, a drop from 1 to 3 shifts
    // entries 2 and 3 down one slot and yields {0,2,3,1}.
    if (startPosition < endPosition) {
      for (int i = startPosition; i < endPosition; i++) {
        positions[i] = positions[i + 1];
      }
    } else if (endPosition < startPosition) {
      for (int i = startPosition; i > endPosition; i--) {
        positions[i] = positions[i - 1];
      }
    }

    positions[endPosition] = originalItem;

    // Dropping ends the drag, so getView shows every row again.
    dragPosition = null;
  }

  @Override
  public void onItemMoved(DragNDropListView parent, View view,
                          int originalPosition, int newPosition, long id) {
    originalPosition -= parent.getHeaderViewsCount();
    newPosition -= parent.getHeaderViewsCount();

    // Same rotation as onItemDrop, applied live while the drag is in progress.
    int originalItem = positions[originalPosition];

    if (originalPosition < newPosition) {
      for (int i = originalPosition; i < newPosition; i++) {
        positions[i] = positions[i + 1];
      }
    } else if (newPosition < originalPosition) {
      for (int i = originalPosition; i > newPosition; i--) {
        positions[i] = positions[i - 1];
      }
    }

    positions[newPosition] = originalItem;

    // Keeps the dragged row hidden at its new slot.
    dragPosition = newPosition;
  }

  @Override
  public void onItemDragStarted(DragNDropListView parent, View view,
                                int position, long id) {
    dragPosition = position - parent.getHeaderViewsCount();
  }

  public int[] getPositions() {
    return positions;
  }

  @Override
  public View getDropDownView(int position, View convertView,
                              ViewGroup parent) {
    return super.getDropDownView(positions[position], convertView, parent);
  }

  @Override
  public long getItemId(int position) {
    // While swapCursor runs, positions may not match the new cursor, so ids are read unmapped.
    if (!remapped) {
      return super.getItemId(position);
    }

    return super.getItemId(positions[position]);
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(positions[position]);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Visibility is set both ways because convertView may be a recycled view that was hidden.
    View result = super.getView(positions[position], convertView, parent);

    // Hide the item being dragged
    if (dragPosition != null && dragPosition == position) {
      result.setVisibility(View.INVISIBLE);
    } else {
      result.setVisibility(View.VISIBLE);
    }

    return result;
  }

  @Override
  public boolean isEnabled(int position) {
    return super.isEnabled(positions[position]);
  }

  @Override
  public Cursor swapCursor(Cursor c) {
    remapped = false;

    Cursor result = super.swapCursor(c);

    positions = null;
    rebuildPositions();
    remapped = true;

    return result;
  }
}
