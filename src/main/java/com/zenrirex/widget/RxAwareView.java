package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class RxAwareView extends View {

    private ArrayList<Subscription> entries;
    private f.a.c.a compositeDisposable;

    public RxAwareView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        entries = new ArrayList<>();
    }

    public RxAwareView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        entries = new ArrayList<>();
    }

    private void activateAll() {
        if (entries.size() <= 0) {
            return;
        }
        for (Subscription entry : entries) {
            entry.dispose();
            entry.subscribe();
        }
    }

    public void releaseAll() {
        if (entries.size() > 0) {
            for (Subscription entry : entries) {
                entry.dispose();
            }
        }
        if (compositeDisposable != null) {
            compositeDisposable.a();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        activateAll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseAll();
    }

    private class Subscription {

        private f.a.c.b disposable;
        private f.a.a observable;
        private f.a.d.a observer;

        public void dispose() {
            if (disposable != null) {
                disposable.a();
            }
        }

        public void subscribe() {
            if (observable != null && observer != null) {
                observable.a(f.a.g.a.a());
                throw null;
            }
        }
    }

}
