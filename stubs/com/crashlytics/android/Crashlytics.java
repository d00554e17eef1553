// Stand-in for com.crashlytics.android.Crashlytics, the crash-reporting kit (Fabric SDK, no longer
// served): a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
