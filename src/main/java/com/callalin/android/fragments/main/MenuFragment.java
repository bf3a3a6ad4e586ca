/*
 * Builds the navigation menu and wires its items, the feedback button and the share buttons.
 * Positions 0 and 1, inbox and favourites, go to TimelineActivity.onMenuOptionSelected. Debug
 * settings and logout at positions 2 and 3 are added only when DebugHelper.isDebug is true. Logout
 * asks for confirmation and shows a panel-themed overlay while HooksCore logs out; it then clears
 * the sync preference and replaces the activity with WelcomeActivity. onStart and onStop show and
 * dismiss the pending confirmation, and onDestroy cancels the logout interaction.
 */
package com.callalin.android.fragments.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.helpshift.support.Support;
import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.main.DebugSettingsActivity;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.android.adapters.MenuAdapter;
import com.callalin.android.util.DebugHelper;
import com.callalin.android.util.ShareHelper;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.android.widget.Button;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.core.HooksCore;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * {@link Fragment} that contains a list with the available menu options.
 */
public class MenuFragment extends Fragment {

    /**
     * Id of the logout interaction; it stays 0 until logout starts and is cancelled in onDestroy.
     */
    private long mInteractionId = 0;
    /**
     * Non-null while the logout confirmation awaits an answer; both buttons reset it to null so
     * that onStart stops showing it again.
     */
    private MaterialDialog mLogoutDialog;
    /**
     * Overlay shown while logout runs, dismissed and cleared by either logout callback.
     */
    private Dialog mOverlayDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that mLogoutDialog and the pending logout survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HooksCore.getInstance().cancelInteraction(mInteractionId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows again a confirmation the user has not answered yet, for example after the fragment
        // was stopped.
        if (mLogoutDialog != null) {
            mLogoutDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the window but keeps the field, so onStart can show the dialog again.
        if (mLogoutDialog != null) {
            mLogoutDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();

        List<String> elements = new ArrayList<>();
        elements.add(activity.getString(R.string.inbox_menu_title));
        elements.add(activity.getString(R.string.favourite_menu_title));

        // Item positions follow this order: inbox 0, favourites 1, then debug settings 2 and
        // logout 3, only in debug mode.
        if (DebugHelper.isDebug(activity)) {
            elements.add(activity.getString(R.string.debug_settings_menu_title));
            elements.add(activity.getString(R.string.logout_menu_title));
        }

        MenuAdapter menuAdapter = new MenuAdapter(getActivity(), elements);
        ListView menuList = (ListView) getView().findViewById(R.id.menuListView);
        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Without debug mode only positions 0 and 1 exist, so only the default branch is
                // reached.
                switch (position) {
                    case 2:
                        activity.startActivity(new Intent(activity, DebugSettingsActivity.class));
                        break;

                    case 3:
                        mLogoutDialog = new SafeMaterialDialog.Builder(getActivity())
                                .title(R.string.logout_title)
                                .content(R.string.logout_message)
                                .negativeText(R.string.hook_cancel_button)
                                .positiveText(R.string.logout_title)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        mLogoutDialog = null;
                                        logOut();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        mLogoutDialog = null;
                                    }
                                }).build();
                        mLogoutDialog.show();
                        break;

                    default:
                        // The cast requires the host activity to be a TimelineActivity.
                        TimelineActivity timelineActivity = (TimelineActivity) getActivity();
                        timelineActivity.onMenuOptionSelected(position);
                        break;
                }
            }
        });

        // The feedback button opens a support conversation.
        Button feedbackButton = (Button) getView().findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.showConversation(getActivity());
            }
        });

        // Each share button passes the activity to its matching ShareHelper method.
        getView().findViewById(R.id.shareAppWithFriendsWhatsApp)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareHelper.shareAppWhatsApp(getActivity());
                    }
                });
        getView().findViewById(R.id.shareAppWithFriendsMessenger)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareHelper.shareAppMessenger(getActivity());
                    }
                });
        getView().findViewById(R.id.shareAppWithFriendsTwitter)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareHelper.shareAppTwitter(getActivity());
                    }
                });
        getView().findViewById(R.id.shareAppWithFriendsOther)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareHelper.shareAppGeneric(getActivity());
                    }
                });
    }

    private void logOut() {
        // A panel-themed dialog is shown over the screen while logout runs.
        mOverlayDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);
        mOverlayDialog.show();
        mInteractionId = HooksCore.getInstance().logOut(new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                // Clears the completed-sync flag that CreateAlertFragment reads; the application
                // context is used because the activity may already be gone.
                SharedPreferencesHelper.saveBooleanValue(Application.getApplication(),
                        "synchronization_all_completed", false);
                if (mOverlayDialog != null) {
                    mOverlayDialog.dismiss();
                    mOverlayDialog = null;
                }
                // If the fragment is still attached, the activity is finished and WelcomeActivity
                // is started from it; if it has detached, nothing more happens.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    Intent intent = new Intent(activity, WelcomeActivity.class);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onInteractionException(Exception exception) {
                // On failure the overlay is removed and the user stays on the current screen.
                Timber.e(exception, "Error doing logOut");
                mOverlayDialog.dismiss();
                mOverlayDialog = null;
            }
        });
    }
}
