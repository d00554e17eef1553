/*
 * Declares a text validity check and a callback that receives text.
 */
package com.zenrirex.siddurlib;

public interface TextInputListener {
    boolean isValidText(String text);
    void onText(String text);
}
