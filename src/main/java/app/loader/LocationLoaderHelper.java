/*
 * Builds the location list's loader: a CursorLoader over the rb_location URI that hides deleted
 * rows, hides auto rows unless asked to keep them, and sorts by sort_order.
 */
package app.loader;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.navigation.BaseActivity;
import com.zenrirex.siddurlib.db.DbUris;

public class LocationLoaderHelper extends LoaderHelper {
  @Override
  public Loader<Cursor> createLoader(BaseActivity baseActivity, Bundle arguments) {
    String selection = "isDeleted = 0";

    // arguments must be non-null; a missing ARG_KEY_INCLUDE_AUTO reads as false, so auto rows are
    // then excluded.
    if (!arguments.getBoolean("ARG_KEY_INCLUDE_AUTO")) {
      selection += " AND isAuto = 0";
    }

    return new CursorLoader(baseActivity, DbUris.rb_location.getUri(), null, selection, null, "sort_order");
  }

  @Override
  protected String getTag() {
    return "LoaderHelperLocation";
  }
}
