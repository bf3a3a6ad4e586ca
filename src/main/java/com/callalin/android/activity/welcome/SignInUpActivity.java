package com.callalin.android.activity.welcome;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.callalin.android.fragments.welcome.SignInUpFragment;

/**
 * Signs a person in or up (extra IS_SIGN_UP_MODE) with an email and a password, or with Facebook;
 * finishes with RESULT_OK once signed in. With OPEN_FACEBOOK_SESSION it goes straight to Facebook.
 */
public class SignInUpActivity extends Activity {

    /**
     * Read in the fragment to choose sign-up or sign-in mode. A missing extra reads as false.
     */
    public static final String EXTRA_IS_SIGN_UP_MODE = "IS_SIGN_UP_MODE";
    public static final String EXTRA_OPEN_FACEBOOK_SESSION = "OPEN_FACEBOOK_SESSION";

    private static final String FRAGMENT_SIGN_IN_UP = "sign_in_up_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        // After a configuration change the fragment manager restores the tagged fragment itself,
        // so adding another one would stack two copies.
        if (fragmentManager.findFragmentByTag(FRAGMENT_SIGN_IN_UP) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, new SignInUpFragment(), FRAGMENT_SIGN_IN_UP).commit();
        }

        // Only on a fresh start, so Facebook is not reopened every time the activity is recreated.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_OPEN_FACEBOOK_SESSION, false)) {
            // commit() is asynchronous, so the fragment is not findable by tag until the pending
            // add runs.
            fragmentManager.executePendingTransactions();
            getSignInUpFragment().facebookConnect(null);
        }
    }

    /**
     * Opens the Facebook session; the fragment hears how it goes and signs in with its token.
     */
    public void openFacebookSession() {
        // The fragment is the session's status callback. Passing true allows the Facebook login
        // screen to be shown.
        Session.openActiveSession(this, true, getSignInUpFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login comes back through this activity. Without passing the result on, the
        // session would never open and the fragment would never get its callback.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Returns null only before the add made in onCreate has run.
     */
    private SignInUpFragment getSignInUpFragment() {
        return (SignInUpFragment) getFragmentManager().findFragmentByTag(FRAGMENT_SIGN_IN_UP);
    }
}
