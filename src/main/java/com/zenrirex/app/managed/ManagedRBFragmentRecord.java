/*
 * Describes a screen to return to: its fragment class name, arguments, saved instance state and
 * the record of the screen behind it, written to and read from a Parcel so the chain survives
 * recreation. In memory, a record also holds a weak link to a live fragment and registers itself
 * in that fragment's backStack. getOrCreateFragment returns that fragment or instantiates a new
 * one by class name, and gives it parentRecord as its back record. setArguments drops the live
 * link, so the next call builds a new instance.
 */
package com.zenrirex.app.managed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

public class ManagedRBFragmentRecord implements Parcelable {
	
	private String className;
	private Fragment.SavedState savedState;
	private Bundle arguments;
	/**
	 * Weak, so a record does not keep its fragment alive; a collected fragment is rebuilt from
	 * className.
	 */
	private WeakReference<CustomManagedFragment> fragmentRef;
	/**
	 * Back record of the fragment this record was made from, letting a recreated fragment regain
	 * its own way back.
	 */
	private ManagedRBFragmentRecord parentRecord;
	
	private WeakReference<CustomManagedFragment> getFragmentRef() {
		return fragmentRef;
	}
	/**
	 * Binding adds this record to the fragment's backStack, which keeps that fragment detached
	 * instead of removed.
	 */
	private void setFragment(CustomManagedFragment fragment) {
		this.fragmentRef = new WeakReference<CustomManagedFragment>(fragment);
		if (fragment!=null) fragment.addBackRecord(this);
	}
	void removeFromFragment() {
		CustomManagedFragment frag = getFragmentRef()!=null ? getFragmentRef().get() : null;
		if (frag!=null) frag.removeBackRecord(this);
	}
	CustomManagedFragment getOrCreateFragment() {
		CustomManagedFragment retVal = null;
		if (getFragmentRef()!=null) retVal = getFragmentRef().get();
		if (retVal==null && getClassName()!=null) {
			try {
				// Needs a public no-argument constructor; the reflective failures caught here are
				// printed and leave retVal null.
				retVal = (CustomManagedFragment) Class.forName(getClassName()).newInstance();
				if (getArguments()!=null) retVal.setArguments(getArguments());
				setFragment(retVal);
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}
		}
		
		if (retVal!=null) {
			// A back record the fragment already holds is kept; only a fragment without one gets
			// parentRecord.
			if (parentRecord!=null && retVal.backRecord==null) retVal.setBackRecord(parentRecord);
		}
		
		return retVal;
	}
	Bundle getArguments() {
		return arguments;
	}
	String getClassName() {
		return className;
	}
	void setArguments(Bundle args) {
		arguments = args;
		removeFromFragment();
		if (fragmentRef!=null) fragmentRef.clear();
	}
	
	public ManagedRBFragmentRecord(String className, Bundle arguments) {
		if (className==null) throw new IllegalArgumentException();
		// The empty weak reference makes getOrCreateFragment instantiate the fragment on first
		// use.
		this.setFragment(null);
		this.savedState = null;
		this.className = className;
		this.arguments = arguments;
	}
	
	public ManagedRBFragmentRecord(CustomManagedFragment fragment, FragmentManager manager) {
		if (fragment==null) throw new IllegalArgumentException();
		this.className = fragment.getClass().getName();
		this.arguments = fragment.getArguments();
		this.savedState = manager.saveFragmentInstanceState(fragment);
		this.parentRecord = fragment.backRecord;
		this.setFragment(fragment);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(className);
		dest.writeParcelable(savedState, flags);
		dest.writeParcelable(arguments, flags);
		dest.writeParcelable(parentRecord, flags);
	}
	public static final Parcelable.Creator<ManagedRBFragmentRecord> CREATOR =  new Parcelable.Creator<ManagedRBFragmentRecord>() {
		@Override
		public ManagedRBFragmentRecord createFromParcel(Parcel source) {
			return new ManagedRBFragmentRecord(source);
		}
		@Override
		public ManagedRBFragmentRecord[] newArray(int size) {
			return new ManagedRBFragmentRecord[size];
		}
	};
	/**
	 * Records read from a Parcel have no fragment link until getOrCreateFragment creates one;
	 * parentRecord is read recursively.
	 */
	public ManagedRBFragmentRecord (Parcel p) {
		this.className = p.readString();
		this.savedState = p.readParcelable(Fragment.SavedState.class.getClassLoader());
		this.arguments = p.readParcelable(Bundle.class.getClassLoader());
		this.parentRecord = p.readParcelable(ManagedRBFragmentRecord.class.getClassLoader());
	}
	
}
