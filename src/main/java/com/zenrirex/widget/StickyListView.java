/*
 * Adds nothing to the library's StickyListHeadersListView except pass-through inflation
 * constructors, giving the drag list a local base type.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyListView extends StickyListHeadersListView {

    public StickyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
