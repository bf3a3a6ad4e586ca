package com.callalin.android.activity.main;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.callalin.android.R;
import com.callalin.android.fragments.main.RelatedAlertsFragment;
import com.callalin.core.entities.Alert;

import java.io.Serializable;

/**
 * Shows the alerts related to an alert just created or edited. The screen closes by itself when
 * there are none.
 */
public class RelatedAlertsActivity extends ActionBarActivity {

    private static final String EXTRA_CREATED_ALERT = "created_alert";
    private static final String FRAGMENT_RELATED_ALERTS = "related_alerts_fragment";

    public static void startActivity(Context context, Alert alert) {
        Intent intent = new Intent(context, RelatedAlertsActivity.class);
        // The cast picks the Serializable overload of putExtra. The alert is read back with
        // getSerializableExtra.
        intent.putExtra(EXTRA_CREATED_ALERT, (Serializable) alert);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getFragmentManager();
        RelatedAlertsFragment fragment = (RelatedAlertsFragment) fragmentManager.findFragmentByTag(FRAGMENT_RELATED_ALERTS);
        // A fragment restored after a configuration change is kept rather than stacked twice.
        if (fragment == null) {
            fragment = RelatedAlertsFragment.newInstance((Alert) getIntent().getSerializableExtra(EXTRA_CREATED_ALERT));
            // No layout is set, so the fragment fills the window's content view.
            fragmentManager.beginTransaction().add(android.R.id.content, fragment, FRAGMENT_RELATED_ALERTS).commit();
        }
        // The title always comes from the fragment, whether it is new or restored.
        setTitle(fragment.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment wires the search item to its list.
        getMenuInflater().inflate(R.menu.menu_slidingmenu_search, menu);
        // Returning true makes the inflated menu show.
        return true;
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
