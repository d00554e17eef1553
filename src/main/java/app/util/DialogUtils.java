package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alert and loading dialogs, and small view helpers.
 */
public final class DialogUtils {
    /** The loading dialog each activity shows, if any. */
    private static final Map<Activity, Dialog> loadingDialogs = new WeakHashMap<>();

    private DialogUtils() {
    }

    /** Shows an alert with one button that closes it; a null title shows none. */
    public static void showAlert(Context context, String title, String message, String button) {
        show(context, title, message, button);
    }

    /**
     * Shows an alert from string resources with one button that closes it.
     *
     * @param titleRes the title, or -1 for none
     */
    public static void showAlert(Context context, int titleRes, int messageRes, int buttonRes) {
        String title = titleRes == -1 ? null : context.getString(titleRes);
        show(context, title, context.getString(messageRes), context.getString(buttonRes));
    }

    /** Shows a text alert with one button that closes it. */
    public static void showTextAlert(Context context, String title, String message, String button) {
        show(context, title, message, button);
    }

    /** Shows a message with one button that closes it, unless the activity is finishing. */
    public static void showMessage(Activity activity, String title, String message, String button) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        show(activity, title, message, button);
    }

    /**
     * Shows a cancelable loading dialog over the activity, replacing the one it showed before.
     * {@link #onActivityStart} takes it down.
     */
    public static AlertDialog showLoading(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        dismissLoading(activity);
        ProgressBar progress = new ProgressBar(activity);
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(progress);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        synchronized (loadingDialogs) {
            loadingDialogs.put(activity, dialog);
        }
        return dialog;
    }

    /** Takes down a loading dialog the activity still shows. */
    public static void onActivityStart(Activity activity) {
        dismissLoading(activity);
    }

    /** Tints the image of the view with the color. */
    public static void tint(Context context, ImageView view, int color) {
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Whether an editor action is a "done"-like IME action or the enter key going down. */
    public static boolean isEnterKey(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    private static void show(Context context, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(button, null);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    private static void dismissLoading(Activity activity) {
        Dialog dialog;
        synchronized (loadingDialogs) {
            dialog = loadingDialogs.remove(activity);
        }
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the window is already gone
            }
        }
    }
}
