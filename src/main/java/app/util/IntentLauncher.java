package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Starts the common outside intents: web pages, the dialer, email, sharing and map directions.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Opens the URL in the app the device picks for it. */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivitySafely(context, intent, null);
    }

    /**
     * Starts the intent; when no app takes it, shows failMessage (if any) as a toast.
     * From a context that is not an activity the intent starts in a new task.
     */
    public static void startActivitySafely(Context context, Intent intent, String failMessage) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.warn("IntentLauncher", "No activity for " + intent);
            if (failMessage != null) {
                Toast.makeText(context, failMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Starts the intent from the activity; when no app takes it, shows failMessage as a toast. */
    public static void launch(Activity activity, Intent intent, String failMessage) {
        startActivitySafely(activity, intent, failMessage);
    }

    /** Shares the text through the app the user picks; subject may be null. */
    public static void share(Activity activity, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivitySafely(activity, Intent.createChooser(intent, null), null);
    }

    /** Shares plain text through the app the user picks; subject may be null. */
    public static void shareText(Activity activity, String subject, String text) {
        share(activity, subject, text);
    }

    /** Opens the dialer with the number filled in. */
    public static void callPhone(Activity activity, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())));
        startActivitySafely(activity, intent, null);
    }

    /** Opens an email to the addresses, offering only email apps. */
    public static void sendEmail(Activity activity, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivitySafely(activity, intent, null);
    }

    /**
     * Shows directions from the device's location to the place: the Google Maps directions URL,
     * opened by a maps app or the browser. The label and origin are not used.
     */
    public static void showDirections(Activity activity, String latitude, String longitude, String label, String origin) {
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return;
        }
        String destination = latitude.trim() + "," + longitude.trim();
        openUrl(activity, "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(destination));
    }
}
