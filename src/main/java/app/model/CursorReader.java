/*
 * Reads one cursor row by column name for BaseModel's cursor factories; the cursor must already
 * sit on that row. A column missing from the projection, or one holding SQL NULL, reads as null.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import app.util.CountryUtils;

public class CursorReader extends ValueReader {
  private final Cursor cursor;

  public CursorReader(Cursor cursor, Context ctx) {
    this.cursor = cursor;
  }

  @Override
  public Boolean readBoolean(String key) {
    Boolean ret = null;
    String str = readString(key);
    if (str != null)
      ret = CountryUtils.areEqual(str, "true") || CountryUtils.areEqual(str, "1") || CountryUtils.areEqual(str, "Y");
    return ret;
  }

  @Override
  public Double readDouble(String key) {
    Double val = null;
    int index = cursor.getColumnIndex(key);
    if (index != -1 && !cursor.isNull(index)) {
      val = cursor.getDouble(index);
    }
    return val;
  }

  @Override
  public Float readFloat(String key) {
    Float val = null;
    int index = cursor.getColumnIndex(key);
    if (index != -1 && !cursor.isNull(index)) {
      val = cursor.getFloat(index);
    }
    return val;
  }

  @Override
  public Integer readInt(String key) {
    Integer val = null;
    int index = cursor.getColumnIndex(key);

    // A missing column and an SQL NULL both give null, so callers can't tell the two apart.
    if (index != -1) {
      if (cursor.isNull(index)) {
        return null;
      }

      val = cursor.getInt(index);
    }

    return val;
  }

  @Override
  public Long readLong(String key) {
    Long val = null;
    int index = cursor.getColumnIndex(key);
    if (index != -1 && !cursor.isNull(index)) {
      val = cursor.getLong(index);
    }
    return val;
  }

  @Override
  public String readString(String key) {
    String val = null;
    int index = cursor.getColumnIndex(key);
    // getString on an SQL NULL cell yields null, so readBoolean also returns null for such cells.
    if (index != -1) {
      val = cursor.getString(index);
    }
    return val;
  }
}
