/*
 * Writes model fields into ContentValues for a content provider insert or update, and reads them
 * back through ContentValues's own type conversions. Booleans are stored as 1 or 0, and a null
 * becomes an explicit NULL column, except for _id, which is removed.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Nullable;

import app.util.CountryUtils;

public class ContentValuesWriter extends ValueWriter {
  private ContentValues values;

  public ContentValuesWriter(ContentValues values, @Nullable Context ctx) {
    this.values = values;
  }

  public ContentValues getValues() {
    return values;
  }

  @Override
  public void putBoolean(String key, Boolean value) {
    if (value == null) {
      // An explicit NULL makes an update clear the column instead of leaving it unchanged.
      values.putNull(key);
    } else {
      values.put(key, value ? 1 : 0);
    }
  }

  @Override
  public void putDouble(String key, Double value) {
    if (value == null) {
      values.putNull(key);
    } else {
      values.put(key, value);
    }
  }

  @Override
  public void putInt(String key, Integer value) {
    if (value == null) {
      // A missing _id is left out so the database assigns one
      if (CountryUtils.areEqual(key, "_id")) {
        values.remove(key);
      } else {
        values.putNull(key);
      }
    } else {
      values.put(key, value);
    }
  }

  @Override
  public void putString(String key, String value) {
    if (value == null) {
      // Same _id rule as putInt, for models whose id is held as text.
      if (CountryUtils.areEqual(key, "_id")) {
        values.remove(key);
      } else {
        values.putNull(key);
      }
    } else {
      values.put(key, value);
    }
  }

  @Override
  public Boolean readBoolean(String key) {
    // When getAsBoolean yields null, the value is read as text and counts as true if
    // CountryUtils.areEqual matches it to true, 1 or Y; a value that is absent stays null.
    Boolean ret = values.getAsBoolean(key);
    if (ret == null) {
      String str = readString(key);
      if (str != null)
        ret = CountryUtils.areEqual(str, "true") || CountryUtils.areEqual(str, "1") || CountryUtils.areEqual(str, "Y");
    }
    return ret;
  }

  @Override
  public Double readDouble(String key) {
    return values.getAsDouble(key);
  }

  @Override
  public Float readFloat(String key) {
    return values.getAsFloat(key);
  }

  @Override
  public Integer readInt(String key) {
    return values.getAsInteger(key);
  }

  @Override
  public Long readLong(String key) {
    return values.getAsLong(key);
  }

  @Override
  public String readString(String key) {
    return values.getAsString(key);
  }
}
