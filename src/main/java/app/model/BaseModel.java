/*
 * Base for models that map to and from Bundles, cursor rows, JSON objects and ContentValues
 * through one pair of hooks, readFrom and writeTo. Each static factory wraps its source in the
 * matching ValueReader, creates an instance and lets it read itself. Each to method hands writeTo
 * a fresh container and returns it. beforeSave and afterSave are empty hooks with the same shape
 * as ModelStore.Persistable's save callbacks.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import app.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseModel {
  protected BaseModel() {
  }

  protected void readFrom(ValueReader reader) {
  }

  protected void writeTo(ValueWriter writer) {
  }

  public static <T extends BaseModel> T fromValues(Class<T> cls, ValueReader reader) {
    try {
      // Needs an accessible no-argument constructor; any failure here or in readFrom is logged and
      // turns into a null result.
      T object = cls.newInstance();
      object.readFrom(reader);
      return object;
    } catch (Exception e) {
      ErrorLogger.error("RBBaseModel", e);
    }

    return null;
  }

  public static <T extends BaseModel> T fromBundle(Class<T> cls, Bundle bundle) {
    // BundleWriter serves as the reader here because every ValueWriter can also read.
    return fromValues(cls, new BundleWriter(bundle));
  }

  public static <T extends BaseModel> T fromCursor(Class<T> cls, Cursor cursor) {
    return fromCursorContext(cls, cursor, null);
  }

  public static <T extends BaseModel> T fromCursorContext(Class<T> cls, Cursor cursor, Context ctx) {
    return fromValues(cls, new CursorReader(cursor, ctx));
  }

  public static <T extends BaseModel> T fromJson(Class<T> cls, JSONObject jObj) {
    return fromValues(cls, new JsonValueStore(jObj));
  }

  public static <T extends BaseModel> ArrayList<T> listFromCursor(Class<T> cls, Cursor cursor) {
    return listFromCursorContext(cls, cursor, null);
  }

  public static <T extends BaseModel> ArrayList<T> listFromCursorContext(Class<T> cls, Cursor cursor, Context ctx) {
    ArrayList<T> list = new ArrayList<>();

    if (cursor != null) {
      try {
        // Rewinds before the loop so every row is read wherever the cursor was left; the cursor
        // stays open for the caller.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
          // fromValues returns null for a row that fails, so the list can hold null entries.
          list.add(fromValues(cls, new CursorReader(cursor, ctx)));
        }
      } catch (Exception e) {
        // An exception ends the loop, and the rows mapped before it are still returned.
        ErrorLogger.error("RBBaseModel", e);
      }
    }

    return list;
  }

  public static <T extends BaseModel> ArrayList<T> listFromJsonArray(Class<T> cls, JSONArray jArr) {
    ArrayList<T> list = new ArrayList<>();

    if (jArr != null) {
      try {
        for (int i = 0, size = jArr.length(); i < size; i++) {
          // getJSONObject throws for an element that is not an object, which ends the loop with
          // the items gathered before it.
          list.add(fromValues(cls, new JsonValueStore(jArr.getJSONObject(i))));
        }
      } catch (Exception e) {
        ErrorLogger.error("RBBaseModel", e);
      }
    }

    return list;
  }

  public ContentValues toContentValues(Context ctx) {
    ContentValues contentValues = new ContentValues();
    ContentValuesWriter writer = new ContentValuesWriter(contentValues, ctx);
    writeTo(writer);
    return writer.getValues();
  }

  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    BundleWriter writer = new BundleWriter(bundle);
    writeTo(writer);
    return writer.getBundle();
  }

  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    JsonValueStore store = new JsonValueStore(jsonObject);
    writeTo(store);
    return store.getJson();
  }

  public void beforeSave(Context ctx) {
  }

  public void afterSave(Context ctx) {
  }
}
