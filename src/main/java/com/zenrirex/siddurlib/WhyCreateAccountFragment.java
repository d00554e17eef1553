/*
 * Shows a fixed explanation of why to create an account, reached from the sign-in screen. Its only
 * action is the continue button, which returns to the previous screen. The title depends on
 * whether the package name contains "artscroll".
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.zenrirex.app.managed.CustomManagedFragment;
import app.navigation.AppInfo;

public class WhyCreateAccountFragment extends BaseSiddurFragment {

    private Button continueButton;

    @Override
    protected void onRestoreFragment(Bundle inState, CustomManagedFragment.TransitionFlags flags) {
        super.onRestoreFragment(inState, flags);
        setTracking(true, "Why create account");
        // The button must be bound before its listener is attached, because the field is null
        // until then.
        bindViews();

        WhyCreateAccountClickListener clickListener = new WhyCreateAccountClickListener();
        continueButton.setOnClickListener(clickListener);
    }


    private void bindViews() {
        continueButton = findViewById(R.id.btnContinueToLogin);
    }

    private class WhyCreateAccountClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Any click from a view other than the continue button is ignored.
            if (view.getId() == R.id.btnContinueToLogin){
                navigateBack();
            }

        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        return inflater.inflate(R.layout.fragment_why_create_account, container, false);
    }


    @Override
    public String getTitle(Context c) {

        // This package-name test is the same one the sign-in screen uses for its title and layout.
        if (AppInfo.packageName.contains("artscroll")){
            return c.getString(R.string.siddur_account);
        }
        // default
        return c.getString(R.string.my_zenrirex_account);
    }


    @Override
    @NonNull
    public String getTrackingName() {
        return "SiddurLib - Why create account";
    }
}
