package com.callalin.android.activity.main;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.callalin.android.R;
import com.callalin.android.fragments.main.BaseHooksFragment;
import com.callalin.android.fragments.main.CreateAlertFragment;
import com.callalin.android.fragments.main.PopularAlertsFragment;
import com.callalin.android.fragments.main.RecommendedAlertsFragment;
import com.callalin.core.entities.Hook;

/**
 * Lets the user pick what to be alerted about, in three tabs: all the hooks by category, the
 * popular alerts and the alerts recommended for the user. A picked hook opens its form.
 */
public class CreateAlertActivity extends ActionBarActivity implements CreateAlertFragment.OnHookSelectedListener {

    private static final String BUNDLE_SELECTED_TAB = "selected_tab";
    private static final String[] FRAGMENT_TAGS = {"create_alert_fragment", "popular_alerts_fragment",
            "recommended_alerts_fragment"};

    private final BaseHooksFragment[] tabFragments = new BaseHooksFragment[FRAGMENT_TAGS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments restored after a configuration change are reused instead of added again.
        FragmentManager fragmentManager = getFragmentManager();
        for (int i = 0; i < FRAGMENT_TAGS.length; i++) {
            tabFragments[i] = (BaseHooksFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAGS[i]);
        }
        if (tabFragments[0] == null) {
            tabFragments[0] = new CreateAlertFragment();
        }
        if (tabFragments[1] == null) {
            tabFragments[1] = new PopularAlertsFragment();
        }
        if (tabFragments[2] == null) {
            tabFragments[2] = new RecommendedAlertsFragment();
        }

        int selectedTab = savedInstanceState != null ? savedInstanceState.getInt(BUNDLE_SELECTED_TAB) : 0;
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < tabFragments.length; i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(tabFragments[i].getTitle())
                    .setTabListener(new TabListener(i)), i == selectedTab);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_SELECTED_TAB, getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shown tab wires the search item to its own list.
        getMenuInflater().inflate(R.menu.menu_slidingmenu_search, menu);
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

    @Override
    public void onHookSelected(Hook hook) {
        startActivity(ConfigureHookActivity.getStartActivityIntent(this, hook));
    }

    /**
     * Shows the fragment of its tab, adding it the first time, and hides the others; the shown
     * fragment is told it is visible to the user.
     */
    private class TabListener implements ActionBar.TabListener {

        private final int position;

        TabListener(int position) {
            this.position = position;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignored) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < tabFragments.length; i++) {
                if (i == position) {
                    if (tabFragments[i].isAdded()) {
                        transaction.show(tabFragments[i]);
                    } else {
                        transaction.add(android.R.id.content, tabFragments[i], FRAGMENT_TAGS[i]);
                    }
                } else if (tabFragments[i].isAdded()) {
                    transaction.hide(tabFragments[i]);
                }
            }
            transaction.commit();
            // Run now, so the fragment is attached when it is told it is visible.
            fragmentManager.executePendingTransactions();
            tabFragments[position].setUserVisibleHint(true);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ignored) {
            tabFragments[position].setUserVisibleHint(false);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ignored) {
        }
    }
}
