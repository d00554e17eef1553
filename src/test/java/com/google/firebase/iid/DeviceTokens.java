package com.google.firebase.iid;

import android.content.Context;

/**
 * For tests: stores an instance-ID token in the device's Firebase store, where it is after
 * Firebase's servers issued it (there is no Firebase server here). FirebaseInstanceId.getToken()
 * then answers it for the app's default sender.
 */
public final class DeviceTokens {
    private DeviceTokens() {
    }

    public static void issue(Context context, String senderId, String token) throws Exception {
        String appVersion = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        new Store(context).saveToken("", senderId, "*", token, appVersion);
    }
}
