/*
 * Finds and saves models through one content provider URI. findFirst maps the first row whose
 * column equals a value. save and saveWithKey turn a Persistable into ContentValues, then update
 * the matching row or insert a new one and write the new row id back. beforeSave runs before the
 * values are built, and afterSave after the write.
 */
package app.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.CursorUtils;

public class ModelStore {
  public interface Persistable {
    Integer getId();

    void setId(Integer id);

    void beforeSave(Context ctx);

    void afterSave(Context ctx);

    ContentValues toContentValues(Context ctx);
  }

  private final Uri uri;
  private boolean stripNulls;

  public ModelStore(Uri uri) {
    this.uri = uri;
  }

  public <T extends BaseModel> T findFirst(Class<T> cls, Context ctx, String col, String val) {
    T ret = null;
    String selection = col + " = ?";
    String[] selectionArgs = {val};
    String limit = " LIMIT 1";

    // The LIMIT clause rides on the sort order string, e.g. "name LIMIT 1", so at most one row
    // ordered by col comes back.
    Cursor cr = ctx.getContentResolver().query(uri, null, selection, selectionArgs, col + limit);

    if (cr != null && cr.moveToFirst()) {
      ret = BaseModel.fromCursorContext(cls, cr, ctx);
    }

    // Closed whether or not a row matched.
    CursorUtils.close(cr);

    return ret;
  }

  public void save(Context ctx, Persistable persistable) {
    Integer id = persistable.getId();
    // A null id passes null, so saveWithKey falls back to the _id found in the values.
    String idVal = id != null ? Integer.toString(id) : null;
    saveWithKey(ctx, persistable, "_id", idVal);
  }

  // Updates the row matching the key when one exists, otherwise inserts a new row;
  // a failed insert leaves the id as it was
  public void saveWithKey(Context ctx, Persistable persistable, String key, String keyVal) {
    // Runs before toContentValues, so changes made by the hook are saved.
    persistable.beforeSave(ctx);

    ContentValues cv = persistable.toContentValues(ctx);
    String selection;
    String[] selectionArgs;

    if (keyVal == null)
      keyVal = cv.getAsString(key);

    if (stripNulls) {
      // Keys are gathered first and removed after the loop, because removing while iterating the
      // value set could throw ConcurrentModificationException.
      List<String> keysToRemove = new ArrayList<>();
      Set<Map.Entry<String, Object>> s = cv.valueSet();
      Iterator<Map.Entry<String, Object>> itr = s.iterator();

      while (itr.hasNext()) {
        Map.Entry<String, Object> me = itr.next();
        if (me.getValue() == null) {
          keysToRemove.add(me.getKey());
        }
      }

      for (String keyToRemove : keysToRemove) {
        cv.remove(keyToRemove);
      }
    }

    if (keyVal != null) {
      // selection and selectionArgs are assigned inside the call, so the update below reuses the
      // same key filter.
      Cursor cr = ctx.getContentResolver().query(uri, new String[]{key}, selection = key + " = ?", selectionArgs = new String[]{keyVal}, null);
      int count = 0;
      if (cr != null) {
        // A null cursor counts as no match, which leads to an insert.
        count = cr.getCount();
        CursorUtils.close(cr);
      }
      if (count == 0) {
        Uri inserted = ctx.getContentResolver().insert(uri, cv);
        if (inserted != null)
          persistable.setId((int) ContentUris.parseId(inserted));
      } else {
        ctx.getContentResolver().update(uri, cv, selection, selectionArgs);
      }
    } else {
      Uri inserted = ctx.getContentResolver().insert(uri, cv);
      if (inserted != null)
        persistable.setId((int) ContentUris.parseId(inserted));
    }

    // Called even when the insert returned null.
    persistable.afterSave(ctx);
  }
}
