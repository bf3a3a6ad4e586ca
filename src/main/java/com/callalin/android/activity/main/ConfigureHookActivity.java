package com.callalin.android.activity.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.callalin.android.fragments.configure.ConfigureHookFragment;
import com.callalin.android.fragments.configure.EditAlertFragment;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Hook;

import java.io.Serializable;

/**
 * Shows the form of a hook to create an alert from it, or the form of an existing alert to edit
 * it. An edit that is saved ends with RESULT_OK.
 */
public class ConfigureHookActivity extends ActionBarActivity {

    private static final String EXTRA_HOOK = "hook";
    private static final String EXTRA_ALERT = "alert";
    private static final String FRAGMENT_CONFIGURE_HOOK = "configure_hook_fragment";

    /**
     * The alert is edited from its detail screen, which starts this for a result.
     */
    public static Intent getStartActivityIntent(Context context, Alert alert) {
        Intent intent = new Intent(context, ConfigureHookActivity.class);
        intent.putExtra(EXTRA_ALERT, (Serializable) alert);
        return intent;
    }

    public static Intent getStartActivityIntent(Context context, Hook hook) {
        Intent intent = new Intent(context, ConfigureHookActivity.class);
        intent.putExtra(EXTRA_HOOK, (Serializable) hook);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getFragmentManager();
        // A fragment restored after a configuration change is kept rather than stacked twice.
        if (fragmentManager.findFragmentByTag(FRAGMENT_CONFIGURE_HOOK) == null) {
            Fragment fragment;
            if (getIntent().hasExtra(EXTRA_ALERT)) {
                fragment = EditAlertFragment.newInstance((Alert) getIntent().getSerializableExtra(EXTRA_ALERT),
                        "alertDetailScreen");
            } else {
                fragment = ConfigureHookFragment.newInstance((Hook) getIntent().getSerializableExtra(EXTRA_HOOK));
            }
            fragmentManager.beginTransaction().add(android.R.id.content, fragment, FRAGMENT_CONFIGURE_HOOK).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
