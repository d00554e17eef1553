/*
 * Fragment navigation that remembers where each screen came from. A forward transition gives the
 * new fragment a ManagedRBFragmentRecord for the screen it replaced, and going back reuses or
 * rebuilds that fragment from the record and transitions to it. Each fragment also lists the
 * records that point at it in backStack. From that list, applyBackTransition decides whether the
 * fragment is still needed behind another screen and only gets detached, or ends a chain and is
 * removed together with the records behind it. When back is enabled and a ManagedViewTracker hosts
 * the fragment, a destroyed view is held weakly and handed out again by onCreateView instead of
 * creating a new one.
 */
package com.zenrirex.app.managed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.navigation.BaseActivity;
import app.navigation.BaseFragment;
import app.navigation.FragmentTransitionOptions;
import app.navigation.FragmentTransitionOptions.TransitionType;
import app.util.ErrorLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Fragment that keeps a back record and can reuse its view when it is shown again.
 * 
 */
public abstract class CustomManagedFragment extends BaseFragment {
	/**
	 * Record of the screen this fragment was reached from; null means there is no managed screen
	 * to go back to. It is saved with and restored from the instance state.
	 */
	ManagedRBFragmentRecord backRecord;
	/**
	 * True when the last onCreateView returned the cached view instead of calling
	 * createContentView.
	 */
	private boolean viewReused;
	/**
	 * Weak hold on the view kept after onDestroyView, also registered with host; onCreateView
	 * consumes it at most once.
	 */
	private WeakReference<View> cachedView;
	/**
	 * The view handed out by onCreateView; onDestroyView sets it back to null.
	 */
	private View currentView;
	private ManagedViewTracker host;
	private HashMap<TransitionType, Object> enterTransitions;
	private HashMap<TransitionType, Object> exitTransitions;
	private boolean backEnabled = false;
	/**
	 * When true, the next onDestroyView does not cache the view; it is reset to false after every
	 * onDestroyView.
	 */
	private boolean skipRemove = false;
	/**
	 * Records whose fragment is this one, that is, screens that can come back here; a non-empty
	 * list makes this fragment detach rather than be removed.
	 */
	private ArrayList<ManagedRBFragmentRecord> backStack;
	
	/**
	 * Shows target in containerId within one transaction and tears down current through
	 * applyBackTransition first. The back record is built from current while the transaction is
	 * still uncommitted, so its saved state reflects the live fragment.
	 */
	public static void executeTransition(FragmentTransitionOptions options, int containerId, BaseFragment current, CustomManagedFragment target, FragmentTransaction ft, FragmentManager manager) {
		// A record supplied in the options takes priority, and setBackRecord releases any record
		// the target already had.
		if (options.getRecord()!=null) target.setBackRecord(options.getRecord());
		boolean keepHistory = false;
		if (current!=null) {
			if (current instanceof CustomManagedFragment) {
				keepHistory = options.getAddToBackStack();
				// A record is built from current only when history is kept and none was supplied;
				// with addToBackStack false, current gets no new record and is removed unless
				// something else points at it.
				if (keepHistory && options.getRecord()==null) {
					// Creating this record adds it to current's backStack, so the
					// applyBackTransition call below treats current as still needed and only
					// detaches it.
					target.setBackRecord(new ManagedRBFragmentRecord((CustomManagedFragment) current, manager));
				}
				((CustomManagedFragment) current).applyBackTransition(ft, target);
			} else {
				ErrorLogger.warn("Transition from non CustomManagedFragment, history will be lost");
			}
		}
		// A detached target is reattached in place; otherwise replace clears the container, while
		// add leaves the earlier fragment to be handled by applyBackTransition, which has already
		// detached it.
		if (target.isDetached()) {
			ft.attach(target);
		} else if (!keepHistory) {
			ft.replace(containerId, target);
		} else {
			ft.add(containerId, target);
		}
		try {
			// Committing allowing state loss lets the transition run even after state was saved; a
			// failing commit is logged rather than thrown.
			ft.commitAllowingStateLoss();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/**
	 * Forgets the cached view and unregisters it from host, so the next onCreateView builds a new
	 * view.
	 */
	public void clearCachedView() {
		if (cachedView!=null) {
			if (host!=null) host.removeViewReference(cachedView);
			cachedView.clear();
			cachedView = null;
		}
	}
	/**
	 * Frees view to be added to a new parent. It removes the view from its ViewGroup, and if
	 * getParent still returns a group that no longer lists the view as a child, it sets the
	 * private mParent field to null by reflection. Reflection errors propagate, and onCreateView
	 * then drops the view.
	 */
	private static void detachFromParent(@NonNull View view) throws NoSuchFieldException, IllegalAccessException{
		//Find the view's parent info
		ViewParent parent = view.getParent();
		
		//If the parent is a view group, detach it from the parent
		if (parent != null && parent instanceof ViewGroup){
			//This doesn't set the parent to null, so we still have to do that
			((ViewGroup)parent).removeView(view);
			
			//Maybe we're smart and check again
			parent = view.getParent();
		}
		
		//If the parent is still not null, we need to hack it to null
		if (parent != null && parent instanceof ViewGroup){
			//We're only interested if our view is an orphan
			if (((ViewGroup)parent).indexOfChild(view) == -1){
				//Find the field relating to the parent variable
				Field fParent = View.class.getDeclaredField("mParent");
				
				//We need to change its accessible flag as we're touching private APIs
				fParent.setAccessible(true);
				
				//Finally set the parent to be null!
				fParent.set(view, null);
			}
		}
	}
	/**
	 * Arguments the previous screen will be recreated with, or null when there is no back record.
	 */
	public Bundle getBackArguments() {
		if (backRecord==null) return null;
		return backRecord.getArguments();
	}
	
	public String getBackClassName() {
		if (backRecord==null) return null;
		return backRecord.getClassName();
	}
	
	/**
	 * Goes to the back record's fragment with a BACK transition and no new history; with no
	 * record, transitionTo receives null.
	 */
	public void navigateBack() {
		CustomManagedFragment targetFragment = null;
		if (backRecord!=null) targetFragment = backRecord.getOrCreateFragment();
		
		FragmentTransitionOptions ao = new FragmentTransitionOptions();
		ao.setTransitionType(TransitionType.BACK);
		ao.setFragmentManager(this.getFragmentManager());
		ao.setAddToBackStack(false);
		transitionTo(targetFragment, ao);
	}
	
	public void navigateBackWithState(Bundle state) {
		// Setting arguments also drops the record's link to its live fragment, so the
		// getOrCreateFragment call below creates a new instance that carries state.
		if (backRecord!=null) backRecord.setArguments(state);
		
		CustomManagedFragment targetFragment = null;
		if (backRecord!=null) targetFragment = backRecord.getOrCreateFragment();
		
		FragmentTransitionOptions ao = new FragmentTransitionOptions();
		ao.setTransitionType(TransitionType.BACK);
		ao.setFragmentManager(this.getFragmentManager());
		ao.setAddToBackStack(false);
		transitionTo(targetFragment, ao);
	}
	/**
	 * Follows back records from this fragment until it finds a fragment of exactly screenClass,
	 * then transitions straight to it with BACK; it returns false if the chain ends first. Each
	 * step may instantiate the next record's fragment. For example, for chain C→B→A with target A,
	 * C's record yields B, which does not match, so B.popBackTo(A) is called; B's record yields A,
	 * which matches, and the transition runs.
	 */
	public boolean popBackTo(Class<? extends Fragment> screenClass) {
		if (backRecord==null) return false;
		CustomManagedFragment backFragment = backRecord.getOrCreateFragment();
		if (backFragment==null) return false;
		// Exact class equality, so a subclass of screenClass does not match.
		if (backFragment.getClass().equals(screenClass)) {
			FragmentTransitionOptions ao = new FragmentTransitionOptions();
			
			ao.setFragmentManager(this.getFragmentManager());
			ao.setAddToBackStack(false);
			ao.setTransitionType(TransitionType.BACK);
			if (ao.getFragmentManager()==null) ao.setFragmentManager(this.getFragmentManager());
			getBaseActivity().performTransition(getContainerId(), backFragment, ao);
			return true;
		} else {
			return backFragment.popBackTo(screenClass);
		}
	}
	public boolean isBackEnabled() {
		return backEnabled;
	}
	/**
	 * Unlinks the back record from the fragment it points at, then lets that fragment tear itself
	 * down in a new transaction; if nothing else points at it, it is removed along with its own
	 * chain.
	 */
	void clearBackRecord() {
		if (backRecord != null) {
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			CustomManagedFragment fragment = backRecord.getOrCreateFragment();
			backRecord.removeFromFragment();
			if (fragment!=null) fragment.applyBackTransition(ft, null);
			ft.commitAllowingStateLoss();
		}
	}
	/**
	 * Decides this fragment's fate when front is shown over it or when a record pointing at it
	 * goes away. If front is this fragment, nothing is removed or detached. Otherwise an empty
	 * backStack makes it an end point: its own back record is released recursively, its cached
	 * view is dropped if back is enabled, and it is removed. A non-empty backStack means a screen
	 * can still return here, so it is only detached. A null ft opens and commits its own
	 * transaction.
	 */
	void applyBackTransition(FragmentTransaction ft, CustomManagedFragment front) {
		boolean ended = false;
		if (ft==null) {
			ft = this.getFragmentManager().beginTransaction();
			ended = true;
		}
		boolean compareBackStack = true;
		// Showing this same fragment again leaves it in place and skips the end-point cleanup.
		if (front!=null && front.equals(this)) compareBackStack = false;
		boolean isEndPoint = true;
		if (compareBackStack) {
			if (this.backStack!=null && this.backStack.size()!=0) isEndPoint = false;
		} else {
			isEndPoint = false;
		}
		
		if (isEndPoint) {
			if (backRecord!=null) {
				CustomManagedFragment backFrag = backRecord.getOrCreateFragment();
				backRecord.removeFromFragment();
				// Skipping front keeps the recursion from tearing down the fragment about to be
				// shown when the chain leads back to it.
				if (backFrag!=null && !backFrag.equals(front)) backFrag.applyBackTransition(ft, front);
			}
		}
		if (isEndPoint && isBackEnabled()) {
			//Drop the cached view
			this.clearCachedView();
		}
		if (compareBackStack) {
			if (isEndPoint) {
				ft.remove(this);
			} else {
				if (!this.isDetached()) {
					ft.detach(this);
				}
			}
		}
		
		if (ended) {
			ft.commitAllowingStateLoss();
		}
	}
	void addBackRecord(ManagedRBFragmentRecord rec) {
		// The list is created on first use, when a record binds to this fragment.
		if (backStack == null) backStack = new ArrayList<ManagedRBFragmentRecord>(1);
		backStack.add(rec);
	}
	void removeBackRecord(ManagedRBFragmentRecord rec) {
		if (backStack != null) backStack.remove(rec);
	}
	void setBackRecord(ManagedRBFragmentRecord record) {
		// Releasing the old record first lets the fragment it pointed at be detached or removed
		// before the link is replaced.
		if (this.backRecord!=null) {
			//Take this out of backStack
			this.clearBackRecord();
		}
		this.backRecord = record;
	}
	public void setBackEnabled(boolean backEnabled) {
		this.backEnabled = backEnabled;
	}
	/**
	 * Installs originalFragment's exit transition and targetFragment's enter transition for the
	 * options' TransitionType. A lookup that yields null is still set, which clears a previous
	 * transition. Because || short-circuits, the base handling runs only when neither side
	 * supplied a transition.
	 */
	@Override
	public boolean onTransition(@NonNull BaseActivity ab, @NonNull FragmentTransitionOptions ao, @NonNull FragmentTransaction ft, @Nullable Fragment originalFragment, @Nullable Fragment targetFragment) {
		boolean addedExit = false;
		boolean addedEnter = false;
		if (originalFragment!=null && originalFragment instanceof CustomManagedFragment) {
			HashMap<TransitionType, Object> transitions = ((CustomManagedFragment) originalFragment).exitTransitions;
			if (transitions!=null) {
				Object targetData = transitions.get(ao.getTransitionType());
				originalFragment.setExitTransition(targetData);
				if (targetData!=null) {
					addedExit = true;
				}
			}
		}
		if (targetFragment!=null && targetFragment instanceof CustomManagedFragment) {
			HashMap<TransitionType, Object> transitions = ((CustomManagedFragment) targetFragment).enterTransitions;
			if (transitions!=null) {
				Object targetData = transitions.get(ao.getTransitionType());
				targetFragment.setEnterTransition(targetData);
				if (targetData!=null) {
					addedEnter = true;
				}
			}
		}
		return (addedExit || addedEnter || super.onTransition(ab, ao, ft, originalFragment, targetFragment));
	}
	
	/**
	 * Passed to onRestoreFragment so subclasses know whether the view came from the cache and
	 * whether the fragment was animated.
	 */
	public static class TransitionFlags {
		public boolean reused;
		public boolean animated;
		private TransitionFlags(boolean reused, boolean animated) {
			this.reused = reused;
			this.animated = animated;
		}
	}
	/**
	 * Hook called in onActivityCreated, before backRecord is read from savedInstanceState.
	 */
	protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags flags) {}
	/**
	 * Builds the view when no cached one can be reused; the default returns null.
	 */
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	public boolean isViewReused() {return viewReused;}
	
	@Override
	public boolean hasBackStack() {
		return getBackClassName()!=null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so the reused flag reflects the view just handed out.
		onRestoreFragment(savedInstanceState, new TransitionFlags(this.isViewReused(), this.isAnimated()));
		if (savedInstanceState!=null) {
			// Assigned directly rather than through setBackRecord, so no earlier record is
			// released; an absent key sets backRecord to null.
			backRecord = savedInstanceState.getParcelable("STATE_KEY_BACK_FRAGMENT_RECORD");
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Without a ManagedViewTracker host, onDestroyView never caches the view.
		if (context instanceof ManagedViewTracker) host = (ManagedViewTracker) getActivity();
	}
	
	/**
	 * Final, so subclasses provide views only through createContentView and cannot skip the reuse
	 * logic.
	 */
	@Override
	public final View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cached view is used only if it is still alive and can be freed from its old parent;
		// the cache is cleared either way.
		if (cachedView!=null) {
			//If coming from a detached state, and we did not clear the view, use same view
			try {
				currentView = cachedView.get();
				if (currentView!=null) {
					detachFromParent(currentView);
					if (currentView.getParent()!=null) {
						currentView = null;
					}
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				currentView = null;
			}
			this.clearCachedView();
		}
		if (currentView!=null) {
			viewReused  = true;
		} else {
			currentView = createContentView(inflater, container, savedInstanceState);
			viewReused  = false;
		}
		return currentView;
	}
	
	@Override
	public void onDestroyView() {
		try {
			// Caching needs back enabled, no skipRemove, a view, and a fragment that is not being
			// removed, as on detach, where this instance can attach again.
			if (host!=null && backEnabled && !skipRemove && this.currentView!=null && !isRemoving()) {
				ViewParent parent = currentView.getParent();
				if (parent!=null && parent instanceof ViewManager) {
					final ViewManager fParent = (ViewManager) parent;
					final View fChild = currentView;
					// Removal from the old parent is posted to run later instead of during
					// onDestroyView, and a failure there is only logged.
					currentView.post(new Runnable() {
						@Override
						public void run() {
							try {
								fParent.removeView(fChild);
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					});
				}
				
				cachedView = new WeakReference<View>(currentView);
				host.addViewReference(cachedView);
			}
		} catch (Exception ex) {
			// On any failure the partly built cache is discarded, so a later onCreateView creates
			// a new view.
			ErrorLogger.logException(ex);
			this.clearCachedView();
		}
		
		// Reset on every path, so skipRemove only affects a single onDestroyView.
		skipRemove = false;
		currentView = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (backRecord!=null) outState.putParcelable("STATE_KEY_BACK_FRAGMENT_RECORD", backRecord);
	}
	@Override
	public boolean canGoBack() {
		// With a back record, back is handled here and true is returned after navigateBack;
		// otherwise the base class decides.
		if (backRecord!=null) {
			navigateBack();
			return true;
		} else {
			return super.canGoBack();
		}
	}

	@Override
	public boolean canGoUp() {
		// Up behaves exactly like back when a back record exists.
		if (backRecord!=null) {
			navigateBack();
			return true;
		} else {
			return super.canGoUp();
		}
	}
}
