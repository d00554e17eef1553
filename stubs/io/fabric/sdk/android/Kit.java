// Stand-in for the crash-reporting kit's io.fabric.sdk.android.Kit (Fabric SDK, no longer served):
// the base of the kits that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
