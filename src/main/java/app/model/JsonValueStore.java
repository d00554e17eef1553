/*
 * Reads and writes model fields on an org.json JSONObject for BaseModel's toJson and JSON
 * factories. Writes go straight to JSONObject.put, and failures are reported instead of thrown.
 * Reads return null for a missing key or JSON null, and coerce values where org.json allows; when
 * coercion fails, they log a warning and return null.
 */
package app.model;

import app.util.CountryUtils;
import app.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValueStore extends ValueWriter {
  private JSONObject json;

  public JsonValueStore(JSONObject json) {
    this.json = json;
  }

  public JSONObject getJson() {
    return json;
  }

  @Override
  public void putBoolean(String key, Boolean value) {
    try {
      // org.json's put with a null value removes the key, so a null field is left out of the JSON.
      json.put(key, value);
    } catch (Exception e) {
      ErrorLogger.report(e, true);
    }
  }

  @Override
  public void putDouble(String key, Double value) {
    try {
      // org.json rejects NaN and infinite doubles with a JSONException, which is reported here
      // instead of being thrown.
      json.put(key, value);
    } catch (Exception e) {
      ErrorLogger.report(e, true);
    }
  }

  @Override
  public void putInt(String key, Integer value) {
    try {
      json.put(key, value);
    } catch (Exception e) {
      ErrorLogger.report(e, true);
    }
  }

  @Override
  public void putString(String key, String value) {
    try {
      json.put(key, value);
    } catch (Exception e) {
      ErrorLogger.report(e, true);
    }
  }

  @Override
  public Boolean readBoolean(String key) {
    Boolean ret = null;

    // readString gives the text form of any present value, so true, "true", 1, "1" and "Y" read as
    // true, and anything else, say 2 or "yes", reads as false.
    if (!json.isNull(key)) {
      String str = readString(key);
      if (str != null)
        ret = CountryUtils.areEqual(str, "true") || CountryUtils.areEqual(str, "1") || CountryUtils.areEqual(str, "Y");

      if (ret == null)
        try {
          ret = json.getBoolean(key);
        } catch (JSONException e) {
          ErrorLogger.warn(e);
        }

      if (ret == null)
        ret = false;
    }

    return ret;
  }

  @Override
  public Double readDouble(String key) {
    Double ret = null;
    if (!json.isNull(key)) {
      try {
        // getDouble also parses numeric strings, e.g. "2.5" gives 2.5; text such as "abc" is
        // logged and yields null.
        ret = json.getDouble(key);
      } catch (JSONException e) {
        ErrorLogger.warn(e);
      }
    }

    return ret;
  }

  @Override
  public Float readFloat(String key) {
    Float ret = null;
    if (!json.isNull(key)) {
      Double dbl = null;
      try {
        dbl = json.getDouble(key);
      } catch (JSONException e) {
        ErrorLogger.warn(e);
      }

      if (dbl != null)
        ret = dbl.floatValue();
    }

    return ret;
  }

  @Override
  public Integer readInt(String key) {
    Integer ret = null;
    if (!json.isNull(key)) {
      try {
        // getInt truncates a fractional number, so 2.9 reads as 2.
        ret = json.getInt(key);
      } catch (JSONException e) {
        ErrorLogger.warn(e);
      }
    }

    return ret;
  }

  @Override
  public JSONObject getJsonObject(String key) {
    // Unlike the base version, the nested object is returned as it is; a string holding JSON is
    // not parsed, and a value that is not an object gives null.
    return json.optJSONObject(key);
  }

  @Override
  public Long readLong(String key) {
    Long ret = null;
    if (!json.isNull(key)) {
      try {
        ret = json.getLong(key);
      } catch (JSONException e) {
        ErrorLogger.warn(e);
      }
    }

    return ret;
  }

  @Override
  public String readString(String key) {
    String ret = null;
    if (!json.isNull(key)) {
      // Numbers and booleans come back as their text, e.g. 5 as "5".
      ret = json.optString(key);
    }

    return ret;
  }
}
