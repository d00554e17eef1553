/*
 * Saves the current tab index and the per-tab back records into the instance state bundle,
 * skipping each one that has not been set.
 */
package com.zenrirex.app.managed;

import android.os.Bundle;
import android.util.SparseArray;

import com.zenrirex.app.modular.ActivityModule;

public class ActivityModuleTabbed extends ActivityModule {
	private Integer currentTab;
	private SparseArray<ManagedRBFragmentRecord> tabRecords;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Because the field is a boxed Integer, an unset tab can be left out instead of being
		// saved as zero.
		if (currentTab != null) outState.putInt("STATE_KEY_mCurrentTab", currentTab);
		if (tabRecords!=null) outState.putSparseParcelableArray("STATE_KEY_mTabRecords", tabRecords);
	}
	protected ActivityModuleTabbed() {
		super(null);
	}
}
