// Stand-in for the crash-reporting kit's io.fabric.sdk.android.Fabric (Fabric SDK, no longer served):
// only the member the app calls. It keeps the kits it is given and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
