/*
 * Read side of the model mapping: each source implements typed reads that return null for an
 * absent value, and the getters here turn that null into the caller's fallback. No such defaulted
 * getter exists for int or String.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ErrorLogger;

public abstract class ValueReader {
  public abstract String readString(String key);

  public abstract Double readDouble(String key);

  public abstract Float readFloat(String key);

  public abstract Integer readInt(String key);

  public abstract Boolean readBoolean(String key);

  public abstract Long readLong(String key);

  //Default impl
  public boolean getBoolean(String key, boolean defaultVal) {
    Boolean bool = readBoolean(key);
    // Example: readBoolean giving null with defaultVal true returns true.
    return bool == null ? defaultVal : bool;
  }

  public double getDouble(String key, double defaultVal) {
    Double dbl = readDouble(key);
    return dbl == null ? defaultVal : dbl;
  }

  public float getFloat(String key, float defaultVal) {
    Float flt = readFloat(key);
    return flt == null ? defaultVal : flt;
  }

  public long getLong(String key, long defaultVal) {
    Long lng = readLong(key);
    return lng == null ? defaultVal : lng;
  }

  public JSONObject getJsonObject(String key) {
    // Parses JSON stored as text; text that fails to parse is reported and gives null, the same as
    // a missing key.
    String jsonString = readString(key);
    if (jsonString != null) {
      try {
        return new JSONObject(jsonString);
      } catch (JSONException e) {
        ErrorLogger.report(e, true);
      }
    }

    return null;
  }
}
