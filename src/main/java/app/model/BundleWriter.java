/*
 * Adapts an Android Bundle to the ValueWriter interface, so models can be written into a Bundle
 * and read back from it. A null put removes the key, and each read returns null when the key is
 * absent, so a null field survives a round trip as a missing key.
 */
package app.model;

import android.os.Bundle;

public class BundleWriter extends ValueWriter {
  private Bundle bundle;

  public BundleWriter(Bundle bundle) {
    this.bundle = bundle;
  }

  public Bundle getBundle() {
    return bundle;
  }

  @Override
  public void putBoolean(String key, Boolean value) {
    // Removing the key instead of leaving it keeps a cleared field from reading back its earlier
    // value.
    if (value == null)
      bundle.remove(key);
    else
      bundle.putBoolean(key, value);
  }

  @Override
  public void putDouble(String key, Double value) {
    if (value == null)
      bundle.remove(key);
    else
      bundle.putDouble(key, value);
  }

  @Override
  public void putInt(String key, Integer value) {
    if (value == null)
      bundle.remove(key);
    else
      bundle.putInt(key, value);
  }

  @Override
  public void putString(String key, String value) {
    if (value == null)
      bundle.remove(key);
    else
      bundle.putString(key, value);
  }

  @Override
  public Boolean readBoolean(String key) {
    Boolean ret = null;
    // containsKey is checked first because getBoolean alone would report a missing key as false;
    // the other reads use the same check so a missing number is not read as 0.
    if (bundle.containsKey(key)) {
      ret = bundle.getBoolean(key);
    }

    return ret;
  }

  @Override
  public Double readDouble(String key) {
    Double ret = null;
    if (bundle.containsKey(key)) {
      ret = bundle.getDouble(key);
    }

    return ret;
  }

  @Override
  public Float readFloat(String key) {
    Float ret = null;
    if (bundle.containsKey(key)) {
      ret = bundle.getFloat(key);
    }

    return ret;
  }

  @Override
  public Integer readInt(String key) {
    Integer ret = null;
    if (bundle.containsKey(key)) {
      ret = bundle.getInt(key);
    }

    return ret;
  }

  @Override
  public Long readLong(String key) {
    Long ret = null;
    if (bundle.containsKey(key)) {
      ret = bundle.getLong(key);
    }

    return ret;
  }

  @Override
  public String readString(String key) {
    String ret = null;
    if (bundle.containsKey(key)) {
      ret = bundle.getString(key);
    }

    return ret;
  }
}
