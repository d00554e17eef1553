/*
 * Flattens headers and items into one list whose layout follows the order of addSection and
 * addItem calls, each addSection placing its header at the current end of the list.
 * headerPositions holds those absolute positions, and an absolute position becomes an item index
 * by subtracting the headers above it, as getItem, getView and getItemIndex do.
 */
package com.zenrirex.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter of items grouped under section headers.
 */
@Deprecated
@SuppressWarnings ({"unused", "unchecked"})
public abstract class SectionedAdapter<I, H> extends BaseAdapter
    implements SectionIndexer {

  // Both type values must stay within the two types reported by getViewTypeCount, as ListView
  // requires.
  public int headerViewType = 0;
  public int itemViewType = 1;
  private List<I> items;
  private ArrayList<H> sections;
  // Absolute list position of each header, in section order; entry k belongs to sections.get(k).
  private ArrayList<Integer> headerPositions;
  private boolean headersSelectable = false;

  public SectionedAdapter() {
    items = new ArrayList<I>();
    sections = new ArrayList<H>();
    headerPositions = new ArrayList<Integer>();
  }

  public void addItem(I item) {
    items.add(item);
  }

  public void addSection(H section) {
    sections.add(section);
    // getCount already includes the new section, so getCount() - 1 is the new header's own slot at
    // the end of the list.
    headerPositions.add(getCount() - 1);
  }

  @Override
  public final int getCount() {
    return items.size() + sections.size();
  }

  @Override
  public I getItem(int position) {
    // Headers have no item, so their positions return null.
    if (getItemViewType(position) == headerViewType) {
      return null;
    }

    int itemIndex = getItemIndex(position);
    return items.get(itemIndex);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    if (headerPositions.contains(position)) {
      return headerViewType;
    } else {
      return itemViewType;
    }
  }

  /**
   * Returns the position in the list of items given a section
   */
  @Override
  public int getPositionForSection(int i) {
    if (headerPositions.size() > i) {
      return headerPositions.get(i);
    }

    return headerPositions.size();
  }

  /**
   * Returns the section number given a position in the items
   */
  @Override
  public int getSectionForPosition(int i) {
    if (headerPositions.contains(i)) {
      return headerPositions.indexOf(i);
    } else {
      int sectionIndex = 0;
      for (int j = 0; j < headerPositions.size(); j++) {
        if (headerPositions.get(j) < i && headerPositions.get(j) > sectionIndex) {
          sectionIndex = j;
        }
      }

      return sectionIndex;
    }
  }

  /**
   * Returns the object to use in headers given a particular section
   */
  @Override
  public Object[] getSections() {
    return sections.toArray();
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View result;

    if (getItemViewType(position) == headerViewType) {
      // A header's index in headerPositions is its section number.
      int sectionNumber = headerPositions.indexOf(position);

      result = getSectionView(position, convertView, parent, sectionNumber,
          sections.get(sectionNumber));
    } else {
      // Same header-offset count as getItemIndex.
      int offset = 0;
      for (Integer headerPosition : headerPositions) {
        if (headerPosition < position) {
          offset++;
        }
      }

      int itemIndex = position - offset;
      result = getItemView(position, convertView, parent, itemIndex,
          items.get(itemIndex));
    }

    return result;
  }

  public abstract View getItemView(int position, View convertView,
                                   ViewGroup parent, int index, I indexValue);

  /**
   * Returns the offset in the list of items given an absolute position.
   * (position minus the headers above it)
   */
  public int getItemIndex(int position) {
    // Example: sections added before items x and y and again before z give headerPositions {0, 3};
    // position 4 has two headers above it, so it maps to item index 2, which is z.
    int offset = 0;

    for (Integer headerPosition : headerPositions) {
      if (headerPosition < position) {
        offset++;
      }
    }

    return position - offset;
  }

  @Override
  public boolean isEnabled(int position) {
    // Headers report disabled while headersSelectable keeps its initial false.
    if (!headersSelectable && headerPositions.contains(position)) {
      return false;
    }

    return super.isEnabled(position);
  }

  public abstract View getSectionView(int position, View convertView,
                                      ViewGroup parent, int index, H indexValue);
}
