// Stand-in for the crash-reporting kit's io.fabric.sdk.android.Fabric (Fabric SDK, no longer served):
// only the member the app calls. It reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
