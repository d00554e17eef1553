/*
 * Keeps the weak references to views that CustomManagedFragment caches for reuse; fragments add
 * one on destroy and remove it once dropped.
 */
package com.zenrirex.app.managed;

import android.view.View;

import app.navigation.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ManagedViewTracker extends BaseActivity {
	private ArrayList<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();
	void addViewReference(WeakReference<View> view) {
		viewRefs.add(view);
	}
	void removeViewReference(WeakReference<View> view) {
		if (viewRefs.contains(view)) viewRefs.remove(view);
	}
}
