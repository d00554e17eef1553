/*
 * Wraps the ViewPager methods for touch handling, clicks and fake drags. If the superclass throws
 * an Exception inside one of them, the exception is logged through ErrorLogger instead of
 * propagating. Each override calls the superclass once inside a try block.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.util.ErrorLogger;

public class SafeViewPager extends ViewPager {

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean beginFakeDrag() {
        try {
            return super.beginFakeDrag();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // After a logged failure, the fake drag is reported as not started.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // A failed dispatch reports the event as not consumed.
        return false;
    }

    @Override
    public void endFakeDrag() {
        try {
            super.endFakeDrag();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void fakeDragBy(float xOffset) {
        try {
            super.fakeDragBy(xOffset);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // Returning false after a failure leaves the touch with the children instead of
        // intercepting it.
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
    }

}
