/*
 * Tests RBAppTestService's diagnostic and crash reports, using the app and startLoaded from
 * SiteTestBase. The first test builds the service from the intent the app started. It then fires
 * the service's notification by passing the PendingIntent's saved intent to onStartCommand, waits
 * for the chooser and checks the attached file and the report text. The second test installs a
 * recording default handler before the service is created, raises a crash through whatever handler
 * is then the default, and checks that the report was sent before the recorder ran. After each
 * test FileProvider's static path cache is cleared.
 */
package com.zenrirex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lorlazo.app.SiteTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

public class RBAppTestServiceTest extends SiteTestBase {
    /** Each test has its own files folder, but the provider keeps the first one it was shown. */
    @After
    public void forgetTheFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void theAppStartsTheServiceAndATapOnItsNotificationSendsTheReport() throws Exception {
        Activity activity = startLoaded();

        // MainActivity's own start shows the idle notification; a tap on it starts the report.
        RBAppTestService service = Robolectric.buildService(RBAppTestService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The notification is found by the service's own ID constant.
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class))
                .getNotification(RBAppTestService.NOTIFICATION_ID);
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent; start id 2
        // follows the first start.
        service.onStartCommand(shadowOf(shown.contentIntent).getSavedIntent(), 0, 2);

        // The report is gathered on the AsyncTask pool and finished on the main thread.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        File file = new File(app.getExternalFilesDir("diagnostics"), "Diagnostic Info.txt");
        // The expected URI uses the package name plus this suffix as authority, the same file the
        // report was written to.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".app_test_service_fileprovider", file),
                attachments.get(0));
        String report = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The label padding must match the report's layout exactly, or contains fails.
        assertTrue(report.contains("Version Code:   " + info.versionCode));
        assertTrue(report.contains("Version Name:   " + info.versionName));
        assertTrue(report.contains("Context: " + activity.getClass().getName()));
        assertTrue(report.contains("Title: " + activity.getTitle()));
    }

    @Test
    public void aCrashSendsItsReportBeforeThePreviousHandlerEndsTheApp() {
        startLoaded();
        // Kept so the finally block can restore it and leave other tests unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array, because the lambda can only capture effectively final locals but
        // may change an array element.
        boolean[] sentFirst = new boolean[1];
        // Installed before the service is created, so this recorder is the handler the service
        // finds already in place.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sentFirst[0] = shadowOf(app).peekNextStartedActivity() != null);
        try {
            Robolectric.buildService(RBAppTestService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Calls the default handler now installed synchronously on this thread, so the
            // assertions run after it returns.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        // True only if the chooser had already been started when the recorder ran.
        assertTrue(sentFirst[0]);
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Crash Report: "));
    }
}
