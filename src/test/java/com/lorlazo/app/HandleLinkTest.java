/*
 * Calls MainActivity.handleLink on a loaded activity with each keyword and with plain links, then
 * checks what became current. That is the left drawer, the URL the WebViewFragment last loaded,
 * the ZmanimFragment, or an ACTION_VIEW intent started outside. Keywords map to pages under the
 * site URL, except otherapps, whose URL is fixed.
 */
package com.lorlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorlazo.app13467.R;
import com.zenrirex.siddurlib.ZmanimFragment;

import org.junit.Test;

import java.io.File;

/** MainActivity.handleLink: each keyword opens its screen; other links open in the web view or outside. */
public class HandleLinkTest extends SiteTestBase {

    /**
     * Each call builds a new loaded activity, so several checks in one test share no state.
     * waitFor with a true condition still runs the looper once plus one more idle, which lets the
     * link's transition run.
     */
    private MainActivity open(String link, boolean external) {
        MainActivity activity = startLoaded();
        activity.handleLink(link, external);
        waitFor(() -> true);
        return activity;
    }

    @Test
    public void seeMoreAndWebsiteOpenTheDrawer() {
        // Both keywords must open the same drawer, each on its own fresh activity.
        for (String link : new String[]{"seemore", "website"}) {
            MainActivity activity = open(link, false);
            DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
            waitFor(() -> {
                drawer.computeScroll(); // Robolectric draws no frames: the slide is stepped here
                return drawer.isDrawerOpen(Gravity.LEFT);
            });
        }
    }

    @Test
    public void siteKeywordsOpenTheSitePagesInTheWebView() {
        assertEquals(site + "members/my-account.php", loadedUrl(open("myaccount", false)));
        assertEquals(site + "cal.php?view=week", loadedUrl(open("calendar", false)));
        assertEquals(site + "page/kiddush", loadedUrl(open("sponsor", false))); // the app message's link
        assertEquals("http://www.developer.example/android.php#jewish", loadedUrl(open("otherapps", false)));
        // A full link on the site's host is loaded as given.
        assertEquals(site + "page/about", loadedUrl(open(site + "page/about", false)));
    }

    @Test
    public void zmanimOpensTheZmanimScreen() {
        assertTrue(open("zmanim", false).getCurrentFragment() instanceof ZmanimFragment);
    }

    @Test
    public void externalLinksOpenOutside() {
        // With external set to true, the link is handed to another app instead of the web view.
        MainActivity activity = open("https://www.example.org/news", true);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.org/news"), view.getData());
    }

    @Test
    public void thePrayerBookOpensTheBundledPdfOffline() {
        MainActivity activity = startLoaded();
        goOffline();
        activity.handleLink(null, false); // no link: nothing opens
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Offline, the prayer book link is answered with a PDF file under the app's Docs folder
        // instead of the web page, and that file must not be empty.
        activity.handleLink("http://www.prayerbook.example/siddur.html", false);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals(new File(activity.getExternalFilesDir("Docs"), "Shacharit.pdf"), pdf);
        assertTrue(pdf.length() > 0);
    }
}
