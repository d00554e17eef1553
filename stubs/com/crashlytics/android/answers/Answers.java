// Stand-in for com.crashlytics.android.answers.Answers, the crash-reporting kit's event log (Fabric SDK,
// no longer served): custom events go to the Android log instead.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
