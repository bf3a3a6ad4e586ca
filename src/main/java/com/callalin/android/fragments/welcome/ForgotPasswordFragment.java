/*
 * Collects an email address, checks it against the platform email pattern, and asks HooksCore to
 * start a password reset, finishing the hosting activity with RESULT_OK when the reset completes.
 * The fragment is retained across configuration changes, so the progress dialog and interaction id
 * outlive any single activity: onStop dismisses the dialog and onStart rebuilds it for the next
 * one. The text watcher keeps submit disabled while the field is empty. resetPassword shows the
 * dialog and starts the request, whose callback either finishes the activity or drops the dialog
 * and shows a general error.
 */
package com.callalin.android.fragments.welcome;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.android.R;
import com.callalin.android.util.InputMethodManagerUtil;
import com.callalin.android.util.TypefaceUtil;
import com.callalin.android.widget.Button;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.core.HooksCore;

import timber.log.Timber;

/**
 * The ForgotPasswordFragment has the responsibility of asking the information
 * needed in order to reset the user password
 *
 */
public class ForgotPasswordFragment extends Fragment {

	/**
	 * Non-null marks a reset in flight; onStart, onStop and the exception callback all key off
	 * this field rather than a separate flag.
	 */
	private MaterialDialog mProgress;
	/**
	 * Stays 0 until resetPassword stores the id returned by HooksCore, so onDestroy passes 0 when
	 * no reset was ever started.
	 */
	private long mInteractionId = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps mProgress and mInteractionId through activity recreation, and the
		// running callback reaches the new activity through getActivity().
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With a retained instance this runs only when the fragment is finally destroyed, not on
		// rotation, so a reset survives a configuration change.
		HooksCore.getInstance().cancelInteraction(mInteractionId);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A retained progress dialog is dismissed in onStop and built again here for the current
		// activity, so it survives the activity being recreated while the request is still running.
		if (mProgress != null) {
			mProgress = new MaterialDialog.Builder(getActivity())
					.title(R.string.please_wait)
					.content(R.string.resetting_password)
					.progress(true, 0)
					.build();
			mProgress.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mProgress != null) {
			// The field is not cleared here, so the next onStart still sees it and rebuilds the
			// dialog.
			mProgress.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forgot_password, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final EditText emailEditText = (EditText) getView().findViewById(
				R.id.emailEditText);
		final Button submitButton = (Button) getView().findViewById(
				R.id.submitButton);

		emailEditText.setTypeface(TypefaceUtil
				.applicationBoldTypeface(getActivity()));
		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Bold is used for the empty field and regular once text is typed; any single
				// character enables submit, and the format check waits for resetPassword.
				if (emailEditText.getText().length() > 0) {
					emailEditText.setTypeface(TypefaceUtil
							.applicationTypeface(getActivity()));
					submitButton.setEnabled(true);
				} else {
					emailEditText.setTypeface(TypefaceUtil
							.applicationBoldTypeface(getActivity()));
					submitButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPassword(v);
			}
		});

		// The field starts empty, so submit stays off until the watcher sees text.
		submitButton.setEnabled(false);
	}

	/**
	 * Start the forgot password interaction
	 *
	 * @param view View from where the event come from
	 */
	public void resetPassword(View view) {
		EditText emailEditText = (EditText) getView().findViewById(
				R.id.emailEditText);
		String email = emailEditText.getText().toString().trim();

		// The email is trimmed before it is checked, so surrounding spaces do not fail
		// validation here.
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			// The keyboard is hidden before the modal dialog so it does not stay over it.
			InputMethodManagerUtil.hideKeyboard(getActivity(), emailEditText);

			mProgress = new MaterialDialog.Builder(getActivity())
					.title(R.string.please_wait)
					.content(R.string.resetting_password)
					.progress(true, 0)
					.build();
			mProgress.show();

			// The id is kept so onDestroy can cancel this request.
			mInteractionId = HooksCore.getInstance().resetPassword(
					email.trim(), new HooksCore.InteractionCallback() {

						@Override
						public void onInteractionCompletion(Object[] data) {
							Activity activity = getActivity();
							// The callback can arrive while no activity is attached; the result is
							// then dropped.
							if (activity != null) {
								Intent resultIntent = new Intent();
								// When the activity was started by SignInUpFragment.forgotPassword
								// with request code 1, RESULT_OK makes that fragment show the
								// reset-done message.
								activity.setResult(Activity.RESULT_OK, resultIntent);
								activity.finish();
							}
						}

						@Override
						public void onInteractionException(Exception exception) {
                            Timber.e(exception, "Error while perform password reset");
							// Nulling stops onStart from rebuilding the dialog after the failure.
							if (mProgress != null) {
								mProgress.dismiss();
								mProgress = null;
							}

							Activity activity = getActivity();
							if (activity != null) {
								SafeMaterialDialog.showGeneralErrorDialog(getActivity());
							}
						}

					});
		} else {
			// An invalid address sends no request and shows no progress; the button stays enabled
			// for another try.
			new SafeMaterialDialog.Builder(getActivity())
					.title(R.string.app_name)
					.content(R.string.invalid_email_message)
					.positiveText(R.string.hook_ok_button).build().show();
		}
	}
}
