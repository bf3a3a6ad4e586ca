/*
 * Runs either a sign-in or a sign-up form, chosen by SignInUpActivity.EXTRA_IS_SIGN_UP_MODE, plus
 * a Facebook login path. Email submit and the Facebook path both end in
 * mSignInInteractionCallback, which on success chains to synchronizeAll; mSynchronizeAllCallback
 * then finishes the activity with RESULT_OK, and a failure at either step goes to handleException.
 * Shared state in the retained fragment: mIsSigningIn blocks overlapping attempts, mProgress and
 * mProgressMessage carry the dialog across recreation, and mInteractionId holds the HooksCore step
 * to cancel in onDestroy. For Facebook, facebookConnect asks the activity to open a session;
 * call() then fetches the profile and hands token and email to facebookSignIn.
 */
package com.callalin.android.fragments.welcome;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.callalin.android.R;
import com.callalin.android.activity.welcome.ForgotPasswordActivity;
import com.callalin.android.activity.welcome.SignInUpActivity;
import com.callalin.android.util.InputMethodManagerUtil;
import com.callalin.android.util.TypefaceUtil;
import com.callalin.android.widget.Button;
import com.callalin.android.widget.ImageButton;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.exception.InvalidCredentialsException;
import com.callalin.core.boundaries.network.exception.NetworkException;

import java.util.Map;

import timber.log.Timber;

/**
 * The SignInUpFragment has the responsibility of asking the information for
 * an user to sign in or sign up
 *
 */
public class SignInUpFragment extends Fragment implements
		Session.StatusCallback {

	/**
	 * Bundle key under which mSubmitButtonEnabled is saved and read back.
	 */
	private static final String BUNDLE_SUBMIT_BUTTON_ENABLED = "bundle_submit_button_enabled";

	private MaterialDialog mProgress;
	/**
	 * Kept so onStart can rebuild the dialog with the same text after recreation.
	 */
	private CharSequence mProgressMessage;
	/**
	 * Read from the intent extras in onActivityCreated; it picks signUp or signIn, the title, and
	 * whether the forgot-password button is shown.
	 */
	private boolean mIsSignUpMode = false;
	private boolean mIsSigningIn = false;

	/**
	 * Recomputed by enableSubmitButtonIfRequired, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private boolean mSubmitButtonEnabled = true;
	/**
	 * Overwritten at each step (signIn, signUp or serviceSignIn, then synchronizeAll), so
	 * onDestroy cancels only the step currently running.
	 */
	private long mInteractionId = 0L;

	/**
	 * Second step, run after a successful sign-in, sign-up or Facebook sign-in; only this path
	 * finishes the activity.
	 */
	private HooksCore.InteractionCallback mSynchronizeAllCallback = new HooksCore.InteractionCallback() {

		@Override
		public void onInteractionCompletion(Object[] data) {
			// With no activity attached the result is dropped, as in the exception path.
			if (getActivity() == null) {
				return;
			}
			Intent resultIntent = new Intent();
			getActivity().setResult(Activity.RESULT_OK, resultIntent);
			getActivity().finish();
		}

		@Override
		public void onInteractionException(Exception exception) {
			handleException(exception, "SynchronizeAll");
		}

	};

	/**
	 * First step, shared by signUp, signIn and serviceSignIn. The dialog is left up on success so
	 * it keeps showing through the synchronization.
	 */
	private HooksCore.InteractionCallback mSignInInteractionCallback = new HooksCore.InteractionCallback() {

		@Override
		public void onInteractionCompletion(Object[] data) {
			// The new id replaces the sign-in one, so a later cancel targets the synchronization.
			mInteractionId = HooksCore
					.getInstance().synchronizeAll(false,
							false, false, mSynchronizeAllCallback);
		}

		@Override
		public void onInteractionException(Exception exception) {
			handleException(exception, "SignIn");
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// Only when state was saved earlier is the flag restored; otherwise it keeps its default
		// of true.
		if (savedInstanceState != null) {
			mSubmitButtonEnabled = savedInstanceState
					.getBoolean(BUNDLE_SUBMIT_BUTTON_ENABLED);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HooksCore.getInstance().cancelInteraction(mInteractionId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_SUBMIT_BUTTON_ENABLED, mSubmitButtonEnabled);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A progress dialog kept across a recreation is built again for the current activity.
		if (mProgress != null) {
			// cancelable(false) keeps the back key from dismissing the dialog while a request
			// runs.
			mProgress = new MaterialDialog.Builder(getActivity()).content(mProgressMessage).progress(true, 0).cancelable(false).build();
			mProgress.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mProgress != null) {
			// Dismissed but kept non-null so onStart can recreate it.
			mProgress.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Request code 1 is the one forgotPassword uses; only a successful reset shows the
			// confirmation.
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					new SafeMaterialDialog.Builder(getActivity())
							.title(R.string.app_name)
							.content(R.string.reset_password_done_message)
							.positiveText(R.string.hook_ok_button).build()
							.show();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sign_in_up, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no extras the fragment stays in sign-in mode.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			mIsSignUpMode = extras.getBoolean(SignInUpActivity.EXTRA_IS_SIGN_UP_MODE);
		}

		final View view = getView();

		final TextView titleTextView = (TextView) view
				.findViewById(R.id.titleTextView);
		final TextView hooksTitleTextView = (TextView) view
				.findViewById(R.id.hooksTitleTextView);
		final EditText emailEditText = (EditText) getView().findViewById(
				R.id.emailEditText);
		final EditText passwordEditText = (EditText) getView().findViewById(
				R.id.passwordEditText);

		titleTextView.setTypeface(TypefaceUtil
				.applicationTypeface(getActivity()));
		hooksTitleTextView.setTypeface(TypefaceUtil
				.applicationBoldTypeface(getActivity()));
		emailEditText.setTypeface(TypefaceUtil
				.applicationBoldTypeface(getActivity()));
		passwordEditText.setTypeface(TypefaceUtil
				.applicationBoldTypeface(getActivity()));

		Button fbSubmitButton = (Button) getView().findViewById(
				R.id.fbConnectButton);
		fbSubmitButton.setHighlighterFilter(new LightingColorFilter(1,
				Color.parseColor("#3d4660")));
		fbSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				facebookConnect(v);
			}
		});

		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// As in the forgot-password form, an empty field gets the bold typeface and a
				// filled one the regular typeface.
				String email = emailEditText.getText().toString();
				if (!TextUtils.isEmpty(email)) {
					emailEditText.setTypeface(TypefaceUtil
							.applicationTypeface(getActivity()));
				} else {
					emailEditText.setTypeface(TypefaceUtil
							.applicationBoldTypeface(getActivity()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields call the same check, so submit depends on the pair, not on one
				// field.
				enableSubmitButtonIfRequired();
			}
		});

		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String password = passwordEditText.getText().toString();
				if (!TextUtils.isEmpty(password)) {
					passwordEditText.setTypeface(TypefaceUtil
							.applicationTypeface(getActivity()));
				} else {
					passwordEditText.setTypeface(TypefaceUtil
							.applicationBoldTypeface(getActivity()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				enableSubmitButtonIfRequired();
			}
		});

		final ImageButton submitButton = (ImageButton) view
				.findViewById(R.id.submitButton);
		submitButton.setEnabled(mSubmitButtonEnabled);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit(v);
			}
		});

		submitButton.setEnabled(false);

		TextView title = (TextView) view.findViewById(R.id.titleTextView);
		String titleText;
		if (mIsSignUpMode) {
			titleText = getActivity().getString(R.string.sign_up);
		} else {
			titleText = getActivity().getString(R.string.sign_in);
		}
		title.setText(titleText);

		ImageButton forgotPasswordButton = (ImageButton) view
				.findViewById(R.id.forgotPasswordButton);
		if (mIsSignUpMode) {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			forgotPasswordButton.setVisibility(View.INVISIBLE);
		} else {
			forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					forgotPassword(v);
				}
			});
		}

		// Hide the Facebook button when the keyboard opens
		final RelativeLayout rootView = (RelativeLayout) view
				.findViewById(R.id.activity_root);
		// Runs on every layout pass. The height the window lost is compared with a third of the
		// display: for a 1920-pixel display and a 1000-pixel root, 920 > 640 hides the button,
		// while a 1700-pixel root gives 220 and shows it.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						Display display = getActivity().getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);

						Button fbConnectButton = (Button) view.findViewById(R.id.fbConnectButton);
						if (size.y - rootView.getHeight() > (size.y / 3)) { // if more than 1/3 of screen, its probably a keyboard...
							fbConnectButton.setVisibility(View.INVISIBLE);
						} else {
							fbConnectButton.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Shared failure path for both interaction callbacks; from names the failing step in the log.
	 * The dialog is always cleared, but errors are shown and mIsSigningIn reset only while an
	 * activity is attached.
	 */
	private void handleException(Exception exception, String from) {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}

		if (getActivity() != null) {
			if (exception instanceof NetworkException) {
				// Every network failure removes the first stored "com.callalin.hooks" account,
				// whether or not the credentials were the cause.
				removeAccountIfPresent();

				// Invalid credentials arrive as the cause of a NetworkException; only that case
				// shows the credentials message and is not logged.
				Throwable cause = exception.getCause();
				if (cause != null
						&& cause instanceof InvalidCredentialsException) {
					new SafeMaterialDialog.Builder(getActivity())
							.title(R.string.app_name)
							.content(R.string.invalid_credentials_message)
							.positiveText(R.string.hook_ok_button).build()
							.show();
				} else {
					SafeMaterialDialog.showGeneralErrorDialog(getActivity());
					Timber.e(exception, "Error while \"" + from + "\" at SignIn");
				}
			} else {
				SafeMaterialDialog.showGeneralErrorDialog(getActivity());
				Timber.e(exception, "Error while \"" + from + "\" at SignIn");
			}

			mIsSigningIn = false;
		}
	}

	/**
	 * Start the sign in/sign up interaction
	 *
	 * @param v View from where the event come from
	 */
	public void submit(View v) {
		// mIsSigningIn guards against a second submit or Facebook login while one is in flight. It
		// is cleared by handleException, the Facebook callbacks or an invalid email.
		if (!mIsSigningIn) {
			mIsSigningIn = true;

			Activity activity = getActivity();

			// Email and password are both trimmed, so leading or trailing spaces never reach
			// signIn or signUp.
			String email = getEmail();
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				InputMethodManagerUtil.hideKeyboard(activity, getView()
						.findViewById(R.id.activity_root));

				String progressMessage;
				if (mIsSignUpMode) {
					progressMessage = activity
							.getString(R.string.signing_up_message);
				} else {
					progressMessage = activity
							.getString(R.string.signing_in_message);
				}
				// Saved so onStart can rebuild the dialog with this text after recreation.
				mProgressMessage = progressMessage;
				mProgress = new MaterialDialog.Builder(getActivity()).content(progressMessage).progress(true, 0).cancelable(false).build();
				mProgress.show();

				String password = getPassword();

				// Both calls share mSignInInteractionCallback, so sign-up is followed by the same
				// synchronization as sign-in.
				if (mIsSignUpMode) {
					mInteractionId = HooksCore
							.getInstance()
							.signUp(email, password,
									mSignInInteractionCallback);
				} else {
					mInteractionId = HooksCore
							.getInstance()
							.signIn(email, password,
									mSignInInteractionCallback);
				}
			} else {
				// Cleared so the user can correct the address and submit again.
				mIsSigningIn = false;
				new SafeMaterialDialog.Builder(activity)
						.title(R.string.app_name)
						.content(R.string.invalid_email_message)
						.positiveText(R.string.hook_ok_button).build()
						.show();
			}
		}
	}

	/**
	 * Start connection with FB
	 *
	 * @param v View from where the event come from
	 */
	public void facebookConnect(View v) {
		// Shares the guard with submit, so a Facebook login cannot start during an email sign-in.
		if (!mIsSigningIn) {
			mIsSigningIn = true;
			// The cast requires the hosting activity to be a SignInUpActivity; mIsSigningIn stays
			// set until call() sees an opened or closed session.
			SignInUpActivity signInUpActivity = (SignInUpActivity) getActivity();
			signInUpActivity.openFacebookSession();
		}
	}

	/**
	 * Start the forgot password ceremony
	 *
	 * @param v View from where the event come from
	 */
	public void forgotPassword(View v) {
		Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
		// Request code 1 is matched in onActivityResult to show the reset-done message.
		startActivityForResult(intent, 1);
	}

	private void enableSubmitButtonIfRequired() {
		String email = getEmail();
		String password = getPassword();

		// Checked after trimming, so a field holding only spaces counts as empty and keeps submit
		// disabled.
		mSubmitButtonEnabled = !TextUtils.isEmpty(email)
				&& !TextUtils.isEmpty(password);

		ImageButton submitButton = (ImageButton) getView().findViewById(
				R.id.submitButton);
		submitButton.setEnabled(mSubmitButtonEnabled);
	}

	private String getEmail() {
		EditText emailText = (EditText) getView().findViewById(
				R.id.emailEditText);
		return emailText.getText().toString().trim();
	}

	private String getPassword() {
		EditText passwordEditText = (EditText) getView().findViewById(
				R.id.passwordEditText);
		return passwordEditText.getText().toString().trim();
	}

	private void facebookSignIn(String accessToken, String email) {
		// A null email, as when the profile map has no "email" key, is sent as an empty string.
		if (email != null) {
			email = email.trim();
		} else {
			email = "";
		}

		// The id replaces any earlier one, and success continues through
		// mSignInInteractionCallback to synchronizeAll.
		mInteractionId = HooksCore.getInstance().serviceSignIn(email,
                "facebook", accessToken, mSignInInteractionCallback);
	}

	private void removeAccountIfPresent() {
		// Through the core's account manager, which also clears the token it mirrors in preferences:
		// removing only the platform account left that token behind as a signed-in account.
		HooksCore.getInstance().getAccountManager().removeAccount();
	}

	@Override
	public void call(final Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {
			Activity activity = getActivity();
			if (activity != null) {
				// Stored so onStart can rebuild this dialog if the activity is recreated during
				// the profile request.
				mProgressMessage = getString(R.string.connecting_facebook_message);
				mProgress = new MaterialDialog.Builder(getActivity()).content(R.string.connecting_facebook_message).progress(true, 0).cancelable(false).build();
				mProgress.show();

				Request meRequest = Request.newMeRequest(session,
						new Request.GraphUserCallback() {

							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									Map<String, Object> map = user.asMap();
									// The token comes from the opened session and the email from
									// the profile map; the cast yields null when the key is
									// absent.
									facebookSignIn(session.getAccessToken(), (String) map.get("email"));
								} else {
									// A null user ends the attempt: the dialog is dropped and the
									// response is logged and the general error shown.
									Timber.e("Error while \"FacebookMe\" at SignIn: " + response);
									mProgress.dismiss();
									mProgress = null;
									if (getActivity() != null) {
										SafeMaterialDialog.showGeneralErrorDialog(getActivity());
									}
								}

								// Cleared in both branches once the profile request returns.
								mIsSigningIn = false;
							}
						});
				// Runs asynchronously, and onCompleted carries the result.
				meRequest.executeAsync();
			}
		} else if (state == SessionState.CLOSED_LOGIN_FAILED
				|| state == SessionState.CLOSED) {
			mIsSigningIn = false;
		}
	}
}
