package com.callalin.android.activity.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.callalin.android.fragments.main.AlertDetailFragment;
import com.callalin.core.entities.Alert;

/**
 * Shows an alert and its notifications: the alert itself, or the stored alert with the given
 * title (from a push). Closes when the alert has been edited, since what it shows is then out of
 * date.
 */
public class AlertDetailActivity extends Activity {

    private static final String EXTRA_ALERT = "alert";
    private static final String EXTRA_ALERT_TITLE = "alert_title";
    private static final String EXTRA_NOTIFICATION_REFERRER = "notification_referrer";

    private static final String FRAGMENT_ALERT_DETAIL = "alert_detail_fragment";

    // The request code AlertDetailFragment starts the edit screen with.
    public static final int EDIT_ALERT_REQUEST_CODE = 1001;

    public static void startActivity(Context context, Alert alert, String referrer) {
        Intent intent = new Intent(context, AlertDetailActivity.class);
        intent.putExtra(EXTRA_ALERT, (Parcelable) alert);
        intent.putExtra(EXTRA_NOTIFICATION_REFERRER, referrer);
        context.startActivity(intent);
    }

    public static Intent getStartActivityIntent(Context context, String alertTitle, String referrer) {
        Intent intent = new Intent(context, AlertDetailActivity.class);
        intent.putExtra(EXTRA_ALERT_TITLE, alertTitle);
        intent.putExtra(EXTRA_NOTIFICATION_REFERRER, referrer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_ALERT_DETAIL) == null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable(EXTRA_ALERT, getIntent().getParcelableExtra(EXTRA_ALERT));
            arguments.putString(EXTRA_ALERT_TITLE, getIntent().getStringExtra(EXTRA_ALERT_TITLE));
            arguments.putString(EXTRA_NOTIFICATION_REFERRER, getIntent().getStringExtra(EXTRA_NOTIFICATION_REFERRER));

            AlertDetailFragment fragment = new AlertDetailFragment();
            fragment.setArguments(arguments);
            fragmentManager.beginTransaction().add(android.R.id.content, fragment, FRAGMENT_ALERT_DETAIL).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_ALERT_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }
}
