/*
 * Write side of the model mapping; by extending ValueReader, every writer can also read back what
 * it holds.
 */
package app.model;

public abstract class ValueWriter extends ValueReader {
  public abstract void putString(String key, String value);

  public abstract void putDouble(String key, Double value);

  public abstract void putInt(String key, Integer value);

  public abstract void putBoolean(String key, Boolean value);
}
