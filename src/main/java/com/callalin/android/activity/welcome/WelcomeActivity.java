package com.callalin.android.activity.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;

/**
 * The screen of a person who is not signed in: sign up, sign in or connect with Facebook. Once
 * signed in it opens the main screen and closes.
 */
public class WelcomeActivity extends Activity {

    /**
     * The only request this screen starts. Any other code, or a result other than OK, leaves the
     * welcome screen open.
     */
    private static final int SIGN_IN_UP_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.signUpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up mode without Facebook.
                startSignInUpActivity(true, false);
            }
        });
        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignInUpActivity(false, false);
            }
        });
        findViewById(R.id.fbConnectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in mode with the Facebook session opened at once, so the person skips the
                // form.
                startSignInUpActivity(false, true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN_UP_REQUEST_CODE && resultCode == RESULT_OK) {
            TimelineActivity.startActivity(this, WelcomeActivity.class.getSimpleName());
            // Finishing after starting the timeline means Back from the main screen does not
            // return here.
            finish();
        }
    }

    /**
     * Both extras are always written, so the sign-in screen never relies on their defaults.
     */
    private void startSignInUpActivity(boolean isSignUpMode, boolean openFacebookSession) {
        Intent intent = new Intent(this, SignInUpActivity.class);
        intent.putExtra(SignInUpActivity.EXTRA_IS_SIGN_UP_MODE, isSignUpMode);
        intent.putExtra(SignInUpActivity.EXTRA_OPEN_FACEBOOK_SESSION, openFacebookSession);
        startActivityForResult(intent, SIGN_IN_UP_REQUEST_CODE);
    }
}
