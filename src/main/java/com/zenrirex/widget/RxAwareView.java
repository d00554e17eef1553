/*
 * Ties a list of Observable subscriptions to the view's window attachment. On attach, each stored
 * entry drops its earlier subscription and subscribes again, with results delivered on the Android
 * main thread. On detach, every entry is disposed, and so is the shared CompositeDisposable if one
 * exists.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class RxAwareView extends View {

    private ArrayList<Subscription> entries;
    private CompositeDisposable compositeDisposable;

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
            // Disposing first keeps an entry from holding two live subscriptions when the view is
            // attached again.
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
            compositeDisposable.dispose();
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

    /**
     * Pairs an Observable with its Consumer and keeps the Disposable from the latest subscription.
     */
    private class Subscription {

        private Disposable disposable;
        private Observable<Object> observable;
        private Consumer<Object> observer;

        public void dispose() {
            if (disposable != null) {
                disposable.dispose();
            }
        }

        public void subscribe() {
            // An entry that lacks its Observable or its Consumer is not subscribed.
            if (observable != null && observer != null) {
                disposable = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            }
        }
    }

}
