/*
 * An empty View that tells one optional listener when it is attached to or detached from a window.
 * Each callback runs after the framework's own handling.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class AttachAwareView extends View {

    private AttachListener listener;

    public interface AttachListener {

        void onViewDetached(View v);

        void onViewAttached(View v);

    }

    public AttachAwareView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachAwareView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // The field is read once, so the null check and the call both use the same listener.
        AttachListener listener = this.listener;

        if (listener != null) {
            listener.onViewAttached(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        AttachListener listener = this.listener;

        if (listener != null) {
            listener.onViewDetached(this);
        }
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and null stops the callbacks.
     */
    public void setListener(AttachListener listener) {
        this.listener = listener;
    }
}
