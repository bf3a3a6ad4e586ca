package com.callalin.android.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.core.HooksCore;

import timber.log.Timber;

/**
 * The launcher: opens the main screen for a signed-in person, handing it the link the app was
 * opened with, and the welcome screen otherwise.
 */
public class LaunchActivity extends Activity {

    private long mInteractionId;
    private boolean mIsLookingUpAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLookingUpAccount = true;
        mInteractionId = HooksCore.getInstance().getUserAccount(new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                mIsLookingUpAccount = false;
                if (results.length > 0) {
                    Intent intent = new Intent(LaunchActivity.this, TimelineActivity.class);
                    intent.setData(getIntent().getData());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(LaunchActivity.this, WelcomeActivity.class));
                }
                finish();
            }

            @Override
            public void onInteractionException(Exception exception) {
                mIsLookingUpAccount = false;
                Timber.e(exception, "Could not read the user account");
                startActivity(new Intent(LaunchActivity.this, WelcomeActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsLookingUpAccount) {
            HooksCore.getInstance().cancelInteraction(mInteractionId);
        }
    }
}
