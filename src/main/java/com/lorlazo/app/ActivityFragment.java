/*
 * Base for MainActivity's fragments: on attach it keeps the host when it is a MainActivity, and
 * enables the options menu and back.
 */
package com.lorlazo.app;

import android.content.Context;

import com.zenrirex.app.managed.CustomManagedFragment;

public abstract class ActivityFragment extends CustomManagedFragment {
	protected MainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
		}
		
		setHasOptionsMenu(true);
		setBackEnabled(true);
	}
	
	/**
	 * MainActivity drops a transition to a fragment returning true here while offline.
	 */
	public boolean isLocked() {
		return false;
	}
}
