/*
 * Drives WebViewFragment through a loaded MainActivity and checks how it handles each kind of
 * link, certificate errors, downloads, sign-in, sign-out and the back key. Each test opens a page
 * with open(), which stores the activity and web view in fields. It then calls the fragment's
 * WebViewClient or DownloadListener directly, as the WebView would, and reads the outcome from
 * shadows of the activity, web view, cookie store or download manager. The sign-in test posts to
 * the site itself and copies the returned cookie into CookieManager before telling the fragment
 * that the page finished.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlazo.app13467.R;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** WebViewFragment routes links, downloads, signs in and out, and goes back through its history. */
public class WebViewFragmentTest extends SiteTestBase {

    /**
     * Set by open(); the tests read it only after calling open().
     */
    private MainActivity activity;
    private WebView webView;

    /**
     * Routes the link through the activity as the app would, then waits, because the fragment
     * appears only once its transaction runs. Clearing the started activities afterwards means
     * each later getNextStartedActivity sees only intents the test itself caused, not any raised
     * while opening.
     */
    private WebViewFragment open(String url) {
        activity = startLoaded();
        activity.handleLink(url, false);
        waitFor(() -> activity.getCurrentFragment() instanceof WebViewFragment);
        WebViewFragment fragment = (WebViewFragment) activity.getCurrentFragment();
        webView = fragment.getView().findViewById(R.id.webView);
        shadowOf(activity).clearNextStartedActivities();
        return fragment;
    }

    /**
     * The client the fragment installed on the web view; calling its callbacks acts as the WebView
     * reporting a navigation, a finished page or an SSL error.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void linksAreRoutedByKind() {
        open(site + "page/services");
        // The page load must carry the X-SC-APP-ID header with the app's id.
        assertEquals("YOUR_APP_ID", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));

        // A tel: link opens the dialer instead of loading in the web view.
        client().shouldOverrideUrlLoading(webView, "tel:9515550142");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        client().shouldOverrideUrlLoading(webView, "mailto:office@bethshalom-riverside.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // A PDF on the site is handed to another app by its URL instead of being shown in the
        // page.
        client().shouldOverrideUrlLoading(webView, site + "files/bulletin.pdf");
        assertEquals(Uri.parse(site + "files/bulletin.pdf"), shadowOf(activity).getNextStartedActivity().getData());

        // payment pages go to the browser through the site's link that carries the app's login
        client().shouldOverrideUrlLoading(webView, site + "payment.php?amount=18");
        // Traced: site + "payment.php?amount=18" becomes the site's /app-link.php, with token set
        // to the member's token, url set to the address without its query (site + "payment.php"),
        // and amount=18 carried over as its own parameter.
        Uri payment = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/app-link.php", payment.getPath());
        assertEquals(activity.data.token, payment.getQueryParameter("token"));
        assertEquals(site + "payment.php", payment.getQueryParameter("url"));
        assertEquals("18", payment.getQueryParameter("amount"));

        // An ordinary page of the site loads in place and starts no activity.
        client().shouldOverrideUrlLoading(webView, site + "page/education");
        assertEquals(site + "page/education", shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // a link no installed app takes leaves the page as it is
        shadowOf(app).checkActivities(true);
        // With activity checks on, no app resolves this scheme, so starting it would throw; the
        // test passes only if the fragment catches that and starts nothing.
        client().shouldOverrideUrlLoading(webView, "zoommtg://zoom.us/join?confno=123");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void certificateErrorsAreIgnoredOnlyOnTheTrustedHost() {
        open("https://vendor-host.example/pay");
        SslErrorHandler vendor = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView, vendor, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://vendor-host.example/pay"));
        assertTrue(shadowOf(vendor).wasProceedCalled());

        SslErrorHandler other = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView, other, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.example.org/"));
        assertTrue(shadowOf(other).wasCancelCalled());
        assertFalse(shadowOf(other).wasProceedCalled());
    }

    @Test
    public void downloadsGoToTheDownloadManager() {
        // Granted here so this test covers the path with storage permission; the next test runs
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(site + "page/services");

        // Arguments are URL, user agent, content disposition, MIME type and length; the expected
        // title bulletin.pdf matches both the disposition's filename and the URL's last part.
        shadowOf(webView).getDownloadListener().onDownloadStart(site + "files/bulletin.pdf", "agent",
                "attachment; filename=bulletin.pdf", "application/pdf", 1000);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An unfiltered query lists every enqueued download, so moveToFirst fails if the fragment
        // enqueued nothing.
        try (Cursor download = manager.query(new DownloadManager.Query())) {
            assertTrue(download.moveToFirst());
            assertEquals(site + "files/bulletin.pdf", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
            assertEquals("bulletin.pdf", download.getString(download.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        }
    }

    @Test
    public void downloadsNeedNoStoragePermissionNorADisposition() {
        // No permission is granted here, so enqueueing must not depend on it.
        open(site + "page/services");
        // The quoted filename must lose its quotes: the title below is bulletin.pdf, not
        // "bulletin.pdf".
        shadowOf(webView).getDownloadListener().onDownloadStart(site + "files/bulletin.pdf", "agent",
                "attachment; filename=\"bulletin.pdf\"", "application/pdf", 1000);
        // With a null disposition the title still comes out as minutes.pdf, the file name at the
        // end of the URL.
        shadowOf(webView).getDownloadListener().onDownloadStart(site + "files/minutes.pdf", "agent", null, "application/pdf", 1000);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor download = manager.query(new DownloadManager.Query())) {
            // The rows are read in the order the downloads were started: bulletin first, then
            // minutes.
            assertEquals(2, download.getCount());
            download.moveToFirst();
            assertEquals("bulletin.pdf", download.getString(download.getColumnIndex(DownloadManager.COLUMN_TITLE)));
            download.moveToNext();
            assertEquals("minutes.pdf", download.getString(download.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        }
    }

    @Test
    public void signingInOnTheAccountPageIsDetectedAndLogoutSignsOut() throws Exception {
        // Opened by the name myaccount instead of a URL; no member data exists before signing in.
        WebViewFragment fragment = open("myaccount");
        assertFalse(activity.hasData());

        // the member signs in on the page; the web view keeps the site's cookie
        HttpURLConnection login = (HttpURLConnection) new URL(site + "members/my-account.php").openConnection();
        // Signs in by posting the form straight to the site, outside the web view; a 200 answer
        // means it was accepted.
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("email=sarah.levine%40mail.example&password=shalom123".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, login.getResponseCode());
        // Copying the session cookie into CookieManager leaves the web view's cookie store as a
        // sign-in on the page would have left it.
        CookieManager.getInstance().setCookie(site, login.getHeaderField("Set-Cookie"));

        // Finishing the account page is what makes the fragment look for the member. The data
        // arrives later, hence the wait, and the first name shows it came from this account.
        client().onPageFinished(webView, site + "members/my-account.php");
        waitFor(() -> activity.hasData());
        assertEquals("Sarah", activity.data.firstName);

        // Logout first loads the site's logout page; only when that page finishes does the app
        // return to MainFragment with the cookies removed.
        fragment.logout();
        assertEquals(site + "logout.php", shadowOf(webView).getLastLoadedUrl());
        client().onPageFinished(webView, site + "logout.php");
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void backGoesThroughTheHistoryFirst() {
        open(site + "page/about");
        // The history now holds about and then rabbi, with rabbi as the current entry.
        shadowOf(webView).pushEntryToHistory(site + "page/about");
        shadowOf(webView).pushEntryToHistory(site + "page/rabbi");

        // With an entry to go back to, back stays in the fragment and steps the web view to the
        // previous page.
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
        assertEquals(site + "page/about", webView.getUrl());

        // Once nothing is left behind in the history, back leaves the web view for MainFragment.
        activity.onBackPressed();
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
    }
}
