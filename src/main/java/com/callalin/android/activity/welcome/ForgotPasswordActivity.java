/*
 * Shows the forgot-password screen by placing one ForgotPasswordFragment into the activity's
 * content area, under a tag so it can be found again.
 */
package com.callalin.android.activity.welcome;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.callalin.android.fragments.welcome.ForgotPasswordFragment;

public class ForgotPasswordActivity extends Activity {

    private static final String FRAGMENT_FORGOT_PASSWORD = "forgot_password_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        // The fragment manager restores the tagged fragment after recreation, so adding only when
        // none is found keeps a single copy.
        if (fragmentManager.findFragmentByTag(FRAGMENT_FORGOT_PASSWORD) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, new ForgotPasswordFragment(), FRAGMENT_FORGOT_PASSWORD).commit();
        }
    }
}
