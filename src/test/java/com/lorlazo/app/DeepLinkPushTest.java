package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.iid.DeviceTokens;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlazo.app.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** lorlazo:// links, push messages and their taps, and the push token's registration. */
public class DeepLinkPushTest extends SiteTestBase {

    /** The lorlazo:// form of a link to the stand-in site. */
    private String deepLink(String path) {
        return site.replace("http://", "lorlazo://") + path;
    }

    @Test
    public void aDeepLinkToTheSiteOpensTheWebViewAndSendsTheTrackback() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink("page/kiddush")));
        intent.putExtra("uuid", "uuid-1");
        MainActivity activity = launch(intent).get();

        // Both conditions must hold, because the page can load before the read reaches the server
        // on another thread.
        waitFor(() -> activity.getCurrentFragment() instanceof WebViewFragment && server.getSite().getPushReads().size() == 1);
        assertEquals(site + "page/kiddush", loadedUrl(activity));
        Map<String, String> read = server.getSite().getPushReads().get(0);
        assertEquals("uuid-1", read.get("uuid"));
        assertEquals(deepLink("page/kiddush"), read.get("url"));

        // back returns to the home screen
        activity.onBackPressed();
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void aDeepLinkToAnotherHostOpensOutside() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lorlazo://www.example.org/event"))).get();
        // The outside activity is already started when setup returns, so no waiting is needed, and
        // the link goes out with http in place of lorlazo.
        assertEquals(Uri.parse("http://www.example.org/event"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aPushMessagePostsANotificationWhoseTapOpensTheLink() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle message = new Bundle();
        message.putString("title", "Kiddush this Shabbat");
        message.putString("text", "Join us after services");
        message.putString("url", deepLink("page/kiddush"));
        message.putString("uuid", "uuid-7");
        message.putString("id", "7");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the link as its tag and the message's id, 7, as its
        // number.
        Notification notification = shadowOf(manager).getNotification(deepLink("page/kiddush"), 7);
        assertEquals("Kiddush this Shabbat", shadowOf(notification).getContentTitle().toString());
        assertEquals("Join us after services", shadowOf(notification).getContentText().toString());
        // Receiving the message records a read with no url. The url is sent only when a tap opens
        // the link, as the second read below shows.
        waitFor(() -> server.getSite().getPushReads().size() == 1);
        assertNull(server.getSite().getPushReads().get(0).get("url"));

        // the app is open; the tap brings it to the front with the link
        ActivityController<MainActivity> controller = launch(null);
        // The tap is delivered only after the data is loaded, so the link reaches a running app.
        waitFor(() -> controller.get().data != null);
        // Replays the intent saved in the notification's PendingIntent on the open activity, as a
        // tap on a running app does.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> controller.get().getCurrentFragment() instanceof WebViewFragment && server.getSite().getPushReads().size() == 2);
        assertEquals(site + "page/kiddush", loadedUrl(controller.get()));
        List<Map<String, String>> reads = server.getSite().getPushReads();
        assertEquals("uuid-7", reads.get(1).get("uuid"));
        assertEquals(deepLink("page/kiddush"), reads.get(1).get("url"));
    }

    @Test
    public void aNewPushTokenIsRegisteredWithTheSite() throws Exception {
        // The token is stored under the default sender first, so FirebaseInstanceId.getToken
        // answers it.
        DeviceTokens.issue(app, app.getString(com.lorlazo.app13467.R.string.gcm_defaultSenderId), "fcm-token-1");
        MainActivity activity = startLoaded();

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        // The server keys push tokens by the site token the app received with its data, so this
        // match ties the push token to that site token.
        waitFor(() -> "fcm-token-1".equals(server.getSite().getPushTokens().get(activity.data.token)));
    }
}
