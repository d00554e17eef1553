/*
 * Collects an email address twice and asks SiddurApi.forgotPassword to start a password reset.
 * Submitting needs both fields non-empty and exactly equal; otherwise it returns with nothing sent
 * or shown. A non-cancelable progress dialog covers the request, a non-empty response shows the
 * server's message in a success dialog, anything else goes to the fragment host's handleResult,
 * and the dialog is dismissed in both cases.
 */
package com.zenrirex.siddurlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.siddurlib.sync.SiddurApi;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.ApiRequest.ResponseCallback;
import app.util.DialogUtils;

import org.json.JSONObject;

public class ForgotPasswordFragment extends BaseSiddurFragment {

	private EditText emailField;
	private EditText confirmEmailField;
	private Button resetButton;

	@Override
	protected void onRestoreFragment(Bundle inState, CustomManagedFragment.TransitionFlags flags) {
		super.onRestoreFragment(inState, flags);
		setTracking(true, "Forgot Password");

		emailField = findViewById(R.id.editTextEmail);
		confirmEmailField = findViewById(R.id.editTextConfirmEmail);
		resetButton = findViewById(R.id.btn_resetMyPassword);

		ResetClickListener resetListener = new ResetClickListener();
		// Views are looked up here, so submitForm depends on this having run.
		resetButton.setOnClickListener(resetListener);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forgot_password, container, false);
	}

	public void submitForm() {

		if (emailField.getText().toString().length() == 0) {
			return;
		}

		if (confirmEmailField.getText().toString().length() == 0) {
			return;
		}

		// Exact comparison, so case or whitespace differences block the request.
		if(!emailField.getText().toString().equals(confirmEmailField.getText().toString())) {
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
		progressDialog.setCancelable(false);

		SiddurApi.forgotPassword(activity, emailField.getText().toString(), new ResponseCallback<AccountResponse>() {
			@Override
			public void onResult(AccountResponse response) {
				if (response != null && response.isEmpty() == false) {
					JSONObject responseObj = response.getDataObject();
					// A missing msg key yields optString's default, so the dialog may show no
					// text.
					String message = responseObj.optString("msg");
					DialogUtils.showMessage(activity, activity.getString(R.string.success),
							message,
							activity.getString(android.R.string.ok));
				} else {
					getFragmentHost().handleResult(response);
				}

				progressDialog.dismiss();
			}
		});
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.forgot_password);
	}

	@NonNull
	@Override
	public String getTrackingName() {
		return "SiddurLib - Forgot Password";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	private class ResetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int vid = view.getId();
			// Only the reset button triggers a submit.
			if (vid == R.id.btn_resetMyPassword) {
				submitForm();
			}
		}
	}
}
