/*
 * Shows a registration form and sends it to SiddurApi.register. Pressing finish runs the checks;
 * an empty email, password or confirmation, or two passwords that differ, ends the submit with
 * nothing sent or shown. While the request runs a progress dialog blocks the screen; a non-empty
 * response stores the returned token, marks the user logged in and shows a success message, then
 * returns to the fragment class named in the arguments. Any other response goes to the fragment
 * host's handleResult.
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
import app.navigation.BaseFragment;
import app.navigation.FragmentTransitionOptions;
import app.util.DialogUtils;
import app.util.ErrorLogger;

import org.json.JSONObject;

public class CreateAccountFragment extends BaseSiddurFragment {

	private EditText emailField;
	private EditText passwordField;
	private EditText verifyPasswordField;
	private Button finishButton;

	@Override
	protected void onRestoreFragment(Bundle inState, CustomManagedFragment.TransitionFlags flags) {
		super.onRestoreFragment(inState, flags);
		setTracking(true, "Create Account");

		emailField = findViewById(R.id.editTextEmail);
		passwordField = findViewById(R.id.editTextPassword);
		verifyPasswordField = findViewById(R.id.editTextVerifyPassword);
		finishButton = findViewById(R.id.btn_finish);

		SubmitClickListener submitListener = new SubmitClickListener();
		// Views are looked up here, so submitForm relies on this having run first.
		finishButton.setOnClickListener(submitListener);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_account, container, false);
	}

	public void submitForm() {

		if (emailField.getText().toString().length() == 0) {
			return;
		}

		if (passwordField.getText().toString().length() == 0) {
			return;
		}

		if (verifyPasswordField.getText().toString().length() == 0) {
			return;
		}

		// Exact string comparison, so a difference in case or trailing spaces counts as a
		// mismatch.
		if (passwordField.getText().toString().equals(verifyPasswordField.getText().toString()) == false) {
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
		// Not cancelable, so only the dismiss in onResult removes it.
		progressDialog.setCancelable(false);

		SiddurApi.register(activity, emailField.getText().toString(), passwordField.getText().toString(), new ResponseCallback<AccountResponse>() {
			@Override
			public void onResult(AccountResponse response) {
				// A null or empty response is treated as failure and handed to the host.
				if (response != null && response.isEmpty() == false) {
					JSONObject responseObj = response.getDataObject();
					// A missing token key yields optString's default instead of throwing, and that
					// value is saved as is.
					String token = responseObj.optString("token");
					SiddurApi.saveToken(activity, token);
					SiddurUtils.setUserLoggedIn(activity, true);

					DialogUtils.showMessage(activity, activity.getString(R.string.log_in), activity.getString(R.string.log_in_successful), activity.getString(android.R.string.ok));

					// Missing arguments, a null class name or an unloadable class all throw here;
					// the error is logged and the user stays on this screen.
					try {
						String toPopBackTo = getArguments().getString("ARG_KEY_BASE_FRAGMENT");
						Class<? extends BaseFragment> clz = BaseFragment.loadClass(toPopBackTo);
						// When the target is not on the back stack, it is opened with the saved
						// arguments and the transition gets no back-stack entry.
						if (!popBackTo(clz)) {
							Bundle baseArgs = getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS");
							FragmentTransitionOptions options = new FragmentTransitionOptions();
							options.setAddToBackStack(false);
							transitionToClass(clz, baseArgs, options);
						}
					} catch (Exception e) {
						ErrorLogger.log(e);

						e.printStackTrace();
					}


				} else {
					getFragmentHost().handleResult(response);
				}

				// Reached on both branches and after the catch, so the dialog closes even if
				// navigation fails.
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.create_account);
	}

	@NonNull
	@Override
	public String getTrackingName() {
		return "SiddurLib - Create Account";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	private class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int vid = view.getId();
			// The listener is only attached to the finish button, but the id check keeps other
			// views from submitting.
			if (vid == R.id.btn_finish) {
				submitForm();
			}
		}
	}
}
