/*
 * Resolves resources named by strings: a colour string becomes a packed colour int, and a drawable
 * name becomes a resource id. Each result is memoised in a static map shared by all callers for
 * the life of the process. A string helper also replaces matches that come after the first one.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import app.util.ErrorLogger;

import java.util.HashMap;

public class ResourceHelper {

    private static HashMap<String, Integer> colorCache = new HashMap<String, Integer>();
    private static HashMap<String, Integer> drawableCache = new HashMap<String, Integer>();

    /*
    Dynamic resources
     */
    public static Integer getColor(String value) {
        // Results are cached by the exact string. A parse failure is logged and returns null but
        // is not cached, so a bad value is parsed and logged again on every call.
        if (TextUtils.isEmpty(value)) return null;
        Integer answer = colorCache.get(value);

        if (answer == null) {
            try {
                answer = Color.parseColor(value);
                colorCache.put(value, answer);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        return answer;
    }

    public static Integer getDrawableId(Context context, String drawableName) {
        if (TextUtils.isEmpty(drawableName)) return null;
        // Strips one .jpg, .jpeg or .png suffix, so "logo.png" is looked up and cached as "logo".
        if (drawableName.endsWith(".jpg")) {
            drawableName = drawableName.substring(0, drawableName.indexOf(".jpg"));
        }

        if (drawableName.endsWith(".jpeg")) {
            drawableName = drawableName.substring(0, drawableName.indexOf(".jpeg"));
        }

        if (drawableName.endsWith(".png")) {
            drawableName = drawableName.substring(0, drawableName.indexOf(".png"));
        }

        Integer answer = drawableCache.get(drawableName);

        if (answer == null) {
            try {
                // getIdentifier returns 0 for an unknown name, and that 0 is cached and returned
                // like a real id.
                answer = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                drawableCache.put(drawableName, answer);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        return answer;
    }

    /*
    Utils
     */
    public static String replaceAfterFirst(String input, String findText, String replaceText) {
        // Keeps the input up to and including the first character of the first match and replaces
        // every occurrence in the rest. For example, "a-b-c" with "-" to "+" gives "a-b+c". Input
        // with no match comes back unchanged.
        int end = input.indexOf(findText);
        if (end == -1) {
            return input;
        }

        end++;
        String tail = input.substring(end);
        String replacedTail = tail.replace(findText, replaceText);
        return input.substring(0, end) + replacedTail;
    }
}
