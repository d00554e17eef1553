/*
 * Reads the app's package identity and version once from the package manager and publishes them,
 * with a platform name and a user-agent string, through static fields. The fields hold their
 * default values until init runs. BaseApplication.onCreate calls init before anything reads them.
 */
package app.navigation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import app.util.ErrorLogger;
import app.util.StringUtils;

import java.util.Locale;

public final class AppInfo {
    public static int versionCode;
    public static String versionName;
    public static String appLabel;
    public static String packageName;
    public static String platform;
    public static String userAgent;

    public static void init(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                } catch (Exception ignored) {}
            }

            // The package name is read first because the PackageInfo lookup, and the user agent,
            // both depend on it.
            packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            appLabel = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            platform = "Android";
            String baseOS = "Android";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The base OS is appended only when it is non-empty and differs from "Android".
                // For example, a BASE_OS of "X" gives "Android X".
                if (!TextUtils.isEmpty(Build.VERSION.BASE_OS) && !StringUtils.areEqual(platform, Build.VERSION.BASE_OS)) {
                    baseOS = platform + " " + Build.VERSION.BASE_OS;
                }
            }
            // With release "10", manufacturer "M", model "P", package "a.b", version "1.0" and
            // code 5, this gives "Android 10 M P a.b 1.0(5)".
            userAgent = String.format(Locale.US, "%s %s %s %s %s %s(%d)", baseOS, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, packageName, versionName, versionCode);
            // Every occurrence is replaced, including one inside the manufacturer or model.
            if (userAgent.contains("Google")) {
                userAgent = userAgent.replace("Google", "Ggl");
            }

        } catch (Exception e) {
            // A failure part-way leaves the fields assigned before it set, and the later ones at
            // their defaults.
            ErrorLogger.reportException(e, true);
        }
    }

}
