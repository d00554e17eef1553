/*
 * Drives the contact and donate screens through MainActivity.handleLink once the site's data has
 * loaded from the in-process server. It then checks the texts shown and the intents that taps
 * start. Each test begins with startLoaded and uses waitFor until the keyword's fragment is
 * current. Started activities are read from Robolectric's activity shadow, one per
 * getNextStartedActivity call.
 */
package com.lorlazo.app;

import static app.testing.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlazo.app13467.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact and donate screens show the site's details and act on them. */
public class ContactDonateTest extends SiteTestBase {

    @Test
    public void contactShowsTheSiteAndDials() {
        MainActivity activity = startLoaded();
        activity.handleLink("contact", false);
        waitFor(() -> activity.getCurrentFragment() instanceof ContactUsFragment);
        View screen = activity.getCurrentFragment().getView();

        assertEquals("Congregation Beth Shalom of Riverside", text(screen, R.id.tvName));
        // The address lines are joined with newlines, and when a country is set it follows the
        // postal code on the last line.
        assertEquals("1200 Magnolia Avenue\nSuite 4\nRiverside, CA 92506 US", text(screen, R.id.tvAddress));
        assertEquals("(951) 555-0142", text(screen, R.id.tvPhone));
        assertEquals("office@bethshalom-riverside.example", text(screen, R.id.tvEmail));
        // site is the server's base URL, and the web site line shows it unchanged.
        assertEquals(site, text(screen, R.id.tvWebSite));

        screen.findViewById(R.id.tvPhone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        screen.findViewById(R.id.tvWebSite).performClick();
        assertEquals(Uri.parse(site), shadowOf(activity).getNextStartedActivity().getData());
        screen.findViewById(R.id.tvDirections).performClick();
        // The directions link carries the site's latitude and longitude, comma-separated, in its
        // destination query parameter.
        assertEquals("33.95335,-117.39616", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("destination"));
    }

    @Test
    public void anAddressWithNoCountryKeepsTheCityOnItsOwnLine() {
        MainActivity activity = startLoaded();
        // The screen reads activity.data when it opens, so clearing the country before handleLink
        // changes the address it builds.
        activity.data.site.country = null;
        activity.handleLink("contact", false);
        waitFor(() -> activity.getCurrentFragment() instanceof ContactUsFragment);

        // Without a country, nothing follows the postal code on the last line.
        assertEquals("1200 Magnolia Avenue\nSuite 4\nRiverside, CA 92506",
                text(activity.getCurrentFragment().getView(), R.id.tvAddress));
    }

    @Test
    public void donateOffersTheAmountsOnTheSite() {
        MainActivity activity = startLoaded();
        activity.handleLink("donate", false);
        waitFor(() -> activity.getCurrentFragment() instanceof DonateFragment);
        View screen = activity.getCurrentFragment().getView();

        assertEquals("Your gift keeps our doors open for prayer, learning and chesed. Thank you for your support!",
                text(screen, R.id.tvSponsor).trim());
        // Each preset amount is a layout whose first child is the TextView holding the amount.
        assertEquals("$18", ((TextView) ((android.view.ViewGroup) screen.findViewById(R.id.layout18)).getChildAt(0)).getText().toString());

        // Tapping a preset opens the site's donate.php outside the app, with the amount as the
        // query parameter.
        screen.findViewById(R.id.layout36).performClick();
        assertEquals(Uri.parse(site + "donate.php?amount=36"), shadowOf(activity).getNextStartedActivity().getData());

        // The other-amount row asks for the amount in an AlertDialog. idle below lets the positive
        // button's work finish before the started activity is read.
        screen.findViewById(R.id.layoutOtherAmount).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAmt)).setText("25");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(site + "donate.php?amount=25"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
