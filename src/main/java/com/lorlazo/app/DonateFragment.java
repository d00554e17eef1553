/*
 * Offers donation choices: six preset amount buttons, an "other amount" button that opens an input
 * dialog, and optional HTML sponsor text. onRestoreFragment binds the views, labels each preset
 * with the site's currency symbol and stores the bare amount in the view's tag. The shared click
 * listener reads that tag, or the typed text, and substitutes it for the AMTTOPAY placeholder in
 * donateUrl. It opens the result through IntentLauncher only when activity.checkConnection()
 * returns true.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.lorlazo.app13467.R;

import app.util.IntentLauncher;

public class DonateFragment extends ActivityFragment {

    private TextView sponsorView;
    private LinearLayout amount18Layout;
    private LinearLayout amount36Layout;
    private LinearLayout amount50Layout;
    private LinearLayout amount100Layout;
    private LinearLayout amount180Layout;
    private LinearLayout amount360Layout;
    private LinearLayout otherAmountLayout;

    private void initViews() {
        sponsorView = findViewById(R.id.tvSponsor);
        amount18Layout = findViewById(R.id.layout18);
        amount36Layout = findViewById(R.id.layout36);
        amount50Layout = findViewById(R.id.layout50);
        amount100Layout = findViewById(R.id.layout100);
        amount180Layout = findViewById(R.id.layout180);
        amount360Layout = findViewById(R.id.layout360);
        otherAmountLayout = findViewById(R.id.layoutOtherAmount);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onRestoreFragment(Bundle fragmentState, CustomManagedFragment.TransitionFlags flags) {
        super.onRestoreFragment(fragmentState, flags);
        // Unlike the contact screen, this setup does not check flags.reused, so views, listeners
        // and labels are bound again on every restore.
        initViews();
        DonateClickListener onClick = new DonateClickListener();
        amount18Layout.setOnClickListener(onClick);
        amount36Layout.setOnClickListener(onClick);
        amount50Layout.setOnClickListener(onClick);
        amount100Layout.setOnClickListener(onClick);
        amount180Layout.setOnClickListener(onClick);
        amount360Layout.setOnClickListener(onClick);
        otherAmountLayout.setOnClickListener(onClick);

        // Each label adds the currency symbol while each tag holds the plain number. With
        // currencySymbol "$", the second layout shows "$36" and carries the tag "36". The first
        // child of each layout must be a TextView for these casts to succeed.
        String[] amounts = new String[]{"18", "36", "50", "100", "180", "360"};
        ((TextView) amount18Layout.getChildAt(0)).setText(activity.data.site.currencySymbol + amounts[0]);
        amount18Layout.setTag(amounts[0]);
        ((TextView) amount36Layout.getChildAt(0)).setText(activity.data.site.currencySymbol + amounts[1]);
        amount36Layout.setTag(amounts[1]);
        ((TextView) amount50Layout.getChildAt(0)).setText(activity.data.site.currencySymbol + amounts[2]);
        amount50Layout.setTag(amounts[2]);
        ((TextView) amount100Layout.getChildAt(0)).setText(activity.data.site.currencySymbol + amounts[3]);
        amount100Layout.setTag(amounts[3]);
        ((TextView) amount180Layout.getChildAt(0)).setText(activity.data.site.currencySymbol + amounts[4]);
        amount180Layout.setTag(amounts[4]);
        ((TextView) amount360Layout.getChildAt(0)).setText(activity.data.site.currencySymbol + amounts[5]);
        amount360Layout.setTag(amounts[5]);
        // Without donatePageText the sponsor view keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(activity.data.site.donatePageText)) {
            // The text is wrapped in a styled div and parsed by Html.fromHtml. Linkify then marks
            // web addresses, emails, phone numbers and map addresses as links, and
            // LinkMovementMethod makes those links respond to taps.
            String donateTextHtml = String.format("<div style=\"font-family:Helvetica;color:white\">%s</div>", activity.data.site.donatePageText);
            sponsorView.setText(Html.fromHtml(donateTextHtml));
            Linkify.addLinks(sponsorView, Linkify.ALL);
            sponsorView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected View createContentView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        return li.inflate(R.layout.fragment_donate, container, false);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.donate);
    }

    @Override
    public @NonNull String getTrackingName() {
        return "FragmentDonate";
    }

    private class DonateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every other view that reaches this listener is a preset layout whose tag was set in
            // onRestoreFragment.
            if (v.getId() == R.id.layoutOtherAmount) {
                showOtherAmountDialog();
            } else {
                String amount = (String) v.getTag();
                // String.replace swaps every AMTTOPAY occurrence, so a donateUrl ending in
                // amount=AMTTOPAY becomes amount=36 for the 36 button. When checkConnection
                // returns false, nothing is opened here.
                String url = activity.data.donateUrl.replace("AMTTOPAY", amount);
                if (activity.checkConnection()) {
                    IntentLauncher.openUrl(activity, url);
                }
            }
        }

        /**
         * OK substitutes the field's text into donateUrl the same way as the presets, so an empty
         * field replaces the placeholder with nothing. Cancel has no listener and only dismisses
         * the dialog.
         */
        private void showOtherAmountDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.other_amount);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_other_amount, null, false);
            builder.setView(view);

            final EditText amountInput = view.findViewById(R.id.etAmt);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String amount = amountInput.getText().toString();
                    String url = activity.data.donateUrl.replace("AMTTOPAY", amount);
                    if (activity.checkConnection()) {
                        IntentLauncher.openUrl(activity, url);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
            // Queued on the UI thread, so it runs after show() has returned. The keyboard is
            // requested only when the input method service is available.
            amountInput.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT);
                        amountInput.requestFocus();
                    }
                }
            });
        }
    }
}
