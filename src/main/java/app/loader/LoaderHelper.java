/*
 * Runs one cursor loader per helper subclass through a Fragment's LoaderManager, and on each load
 * call decides whether the existing loader can be reused or must be restarted. load finds the
 * activity and LoaderManager. startOrRestart then rebinds a single reusable LoaderCallbacksImpl to
 * the latest activity and callback, and calls initLoader or restartLoader with the id taken from
 * getTag. The LoaderManager's onCreateLoader leads back to the subclass's createLoader with the
 * stored arguments field, so that field must be set before any init or restart.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.navigation.BaseActivity;
import app.util.ErrorLogger;

public abstract class LoaderHelper {
  /**
   * Derived from the subclass tag's hashCode, so helpers with equal tags share one loader slot in
   * a LoaderManager.
   */
  private int loaderId;
  /**
   * Created on the first load and reused after that; each load rebinds it, so results go to the
   * most recent callback.
   */
  private LoaderCallbacksImpl loaderCallbacks;
  /**
   * Arguments of the latest load call; read by onCreateLoader and compared against the next call's
   * arguments.
   */
  private Bundle arguments;

  public static interface CursorCallback {
    void onResult(Loader<Cursor> loader, Cursor data);

    void onLoaderReset(Loader<Cursor> loader);
  }

  private class LoaderCallbacksImpl implements LoaderManager.LoaderCallbacks<Cursor> {
    private BaseActivity activity;
    private CursorCallback callback;

    private void bind(BaseActivity activity, CursorCallback callback) {
      this.activity = activity;
      this.callback = callback;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
      callback.onResult(loader, data);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // The LoaderManager is handed null args by this class, so the helper's own field supplies
      // the arguments instead.
      return createLoader(activity, arguments);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
      callback.onLoaderReset(loader);
    }
  }

  public LoaderHelper() {
    // getTag is called from this constructor, so a subclass tag must not depend on the subclass's
    // own instance fields, which are not yet set here.
    loaderId = getTag().hashCode();
  }

  public abstract Loader<Cursor> createLoader(BaseActivity activity, Bundle arguments);

  public void load(Fragment frag, Bundle arguments, CursorCallback callback) {
    BaseActivity activity = (BaseActivity) frag.getActivity();
    LoaderManager loaderManager = frag.getLoaderManager();
    startOrRestart(activity, loaderManager, arguments, callback);
  }

  private void startOrRestart(BaseActivity activity, LoaderManager loaderManager, Bundle arguments, CursorCallback callback) {
    if (loaderCallbacks == null) {
      loaderCallbacks = new LoaderCallbacksImpl();
    }

    loaderCallbacks.bind(activity, callback);

    Loader<Cursor> loader = loaderManager.getLoader(loaderId);
    if (loader == null) {
      // Stored before initLoader because initLoader can call onCreateLoader right away, and that
      // reads this field.
      this.arguments = arguments;
      ErrorLogger.debug("LoaderHelper", "Loader null, calling initLoader");
      loaderManager.initLoader(loaderId, null, loaderCallbacks);
    } else {
      // Any one of the four checks below forces a restart; otherwise initLoader reuses the loader
      // that already exists.
      boolean restart = false;

      if (!activity.isStarted()) {
        ErrorLogger.debug("LoaderHelper", "Restarting because mActivity is not started");
        restart = true;
      } else if (loader.isReset()) {
        ErrorLogger.debug("LoaderHelper", "Restarting because loader is reset");
        restart = true;
      } else if (loader.isAbandoned()) {
        ErrorLogger.debug("LoaderHelper", "Restarting because loader is abandoned");
        restart = true;
      } else if (!argsEqual(this.arguments, arguments)) {
        ErrorLogger.debug("LoaderHelper", "Restarting because args have changed");
        restart = true;
      }

      // Updated in both branches, so the next call compares against these arguments and a restart
      // builds its loader from them.
      this.arguments = arguments;

      if (restart) {
        loaderManager.restartLoader(loaderId, null, loaderCallbacks);
      } else {
        ErrorLogger.debug("LoaderHelper", "Not Restarting, calling initLoader");
        loaderManager.initLoader(loaderId, null, loaderCallbacks);
      }
    }
  }

  // Compares two argument bundles by content, descending into nested bundles
  protected boolean argsEqual(Bundle oldArgs, Bundle newArgs) {
    // Example: old {a: null} and new {b: null} have equal sizes, but key a is absent from the new
    // bundle, so the null branch below returns false.
    if (oldArgs == null && newArgs == null) {
      return true;
    } else if (oldArgs == null || newArgs == null) {
      return false;
    } else if (oldArgs.size() != newArgs.size()) {
      return false;
    } else {
      // Only the old keys are walked; the size check above makes this enough to catch keys that
      // exist only in the new bundle.
      for (String key : oldArgs.keySet()) {
        Object oldVal = oldArgs.get(key);
        Object newVal = newArgs.get(key);

        if (oldVal instanceof Bundle && newVal instanceof Bundle) {
          if (!argsEqual((Bundle) oldVal, (Bundle) newVal))
            return false;
        } else if (oldVal == null) {
          if (newVal != null || !newArgs.containsKey(key)) {
            return false;
          }
        } else if (!oldVal.equals(newVal)) {
          return false;
        }
      }
    }

    return true;
  }

  public void savePosition(Context context, int position) {
    // The key gets the loader id appended, e.g. id 42 writes PREF_KEY_POSITION_LoaderHelper_42, so
    // each helper tag keeps its own position.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PREF_KEY_POSITION_LoaderHelper_" + loaderId, position).apply();
  }

  protected abstract String getTag();
}
