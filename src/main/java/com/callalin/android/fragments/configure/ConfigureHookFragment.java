/*
 * Screen for configuring and submitting a new alert from a Hook passed in the fragment arguments.
 * onActivityCreated reads the hook, loads the user parameter and logs an open event.
 * updateFormView builds the form elements from the hook before the base class handles them, then
 * sets the title. The create menu action calls buildForm; if that returns a map, a progress dialog
 * is shown and the map is sent through HooksCore.createAlert. Both callbacks dismiss the dialog
 * and report the outcome. On success they also open a follow-up screen and finish the activity.
 */
package com.callalin.android.fragments.configure;

import android.os.Bundle;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.android.R;
import com.callalin.android.ab.Experiment;
import com.callalin.android.ab.SafeTaplytics;
import com.callalin.android.ab.Variation;
import com.callalin.android.activity.main.RelatedAlertsActivity;
import com.callalin.android.activity.main.ShareAlertActivity;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.ShareAlertHelper;
import com.callalin.android.util.ToastHelper;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.android.widget.TextView;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Hook;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.Map;

import timber.log.Timber;

public class ConfigureHookFragment extends BaseConfigureHookFragment {

    /**
     * Key written by newInstance and read back in onActivityCreated. The Hook travels through
     * putSerializable.
     */
    protected static final String ARG_HOOK = "ConfigureHookFragment:hook";

    private long createAlertInteractionId;

    /**
     * Storing the hook in the arguments rather than a field lets Android hand it back when the
     * fragment is recreated.
     */
    public static ConfigureHookFragment newInstance(Hook hook) {
        ConfigureHookFragment fragment = new ConfigureHookFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HOOK, hook);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_create:
                createAlert();
                break;
        }
        // Every item, including the create action, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }


    ////////////////////////
    // Hook Configuration //
    ////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hook is assigned here, before the tracking event below reads its fields.
        this.hook = (Hook) getArguments().getSerializable(ARG_HOOK);

        loadUserParameter();

        Pixalytics.get().trackEvent(getActivity(), new Event.Builder()
                .name("didOpenCreateAlert")
                .property("referrer", "allAlertsScreen")
                .property("hook_id", hook.getIdentifier())
                .property("hook_title", hook.getTitle())
                .property("category_id", hook.getCategoryIdentifier())
                .property("category_text", hook.getCategoryText())
                .build(), TrackingPlatform.FLURRY.getId());
    }

    @Override
    protected void updateFormView() throws Throwable {
        // The elements are rebuilt from the hook on every call and assigned before the base
        // implementation runs.
        this.hookElements = HookElement.buildElements(hook, this, getActivity());
        super.updateFormView();
        ((TextView) getView().findViewById(R.id.hook_title)).setText(this.hook.getTitle());
    }

    //////////////////////////////////
    // Creating Alert from Hook //
    //////////////////////////////////

    private void createAlert() {
        // When buildForm returns null, no dialog is shown and no request is sent.
        Map alertInfo = buildForm(); // alertInfo holds the info for the alert
        if (alertInfo != null) {
            // Indeterminate progress dialog. Both the completion callback and the exception
            // callback dismiss it.
            final MaterialDialog pd = new SafeMaterialDialog.Builder(getActivity())
                    .progress(true, 0, false)
                    .content(R.string.hook_create_alert_creating).build();
            pd.show();

            createAlertInteractionId = HooksCore.getInstance().createAlert(alertInfo, new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] result) {
                    // getString and similar calls throw IllegalStateException once the fragment is
                    // detached, for example if the user left before the interaction finished. That
                    // case is logged instead of crashing.
                    try {
                        removeCancelOnDestroyInteraction(createAlertInteractionId);

                        ToastHelper.buildToast(getActivity(), getString(R.string.hook_create_alert_successfully)).show();
                        SafeTaplytics.logEvent("CreatedAlert");
                        Pixalytics.get().trackEvent(getActivity(), new Event.Builder()
                                .name("didCreateAlert")
                                .property("referrer", "allAlertsScreen")
                                .property("hook_id", hook.getIdentifier())
                                .property("hook_title", hook.getTitle())
                                .property("category_id", hook.getCategoryIdentifier())
                                .property("category_text", hook.getCategoryText())
                                .build(), TrackingPlatform.FLURRY.getId());

                        addUserParameters();
                        pd.dismiss();

                        // The follow-up screen opens only when the first result is an Alert. The
                        // share screen opens when the SHARE variation is active and the category
                        // is shareable; otherwise related alerts open. The activity finishes
                        // either way.
                        if (result != null && result.length > 0 && result[0] instanceof Alert) {
                            Alert alert = (Alert) result[0];
                            if (Experiment.SHARE_ALERT.getVariation(getActivity()).equals(Variation.SHARE)
                                    && ShareAlertHelper.isShareableCategory(alert.getCategoryText())) {
                                ShareAlertActivity.startActivity(getActivity(), alert);
                            } else {
                                RelatedAlertsActivity.startActivity(getActivity(), alert);
                            }
                        } else {
                            Timber.e("Seems there is an error in the return of the interactor while creating the alert, the results are empty");
                        }
                        getActivity().finish();
                    } catch (IllegalStateException e) {
                        Timber.w("ConfigureHookFragment not attached to Activity, seems the user left too early");
                    }
                }

                @Override
                public void onInteractionException(Exception e) {
                    removeCancelOnDestroyInteraction(createAlertInteractionId);

                    ToastHelper.buildToast(getActivity(), R.string.hook_create_alert_error).show();
                    pd.dismiss();

                    Timber.e(e, "Error creating Alert");
                }
            });

            // Registered once createAlert has returned the id. The callbacks remove it again.
            addCancelOnDestroyInteraction(createAlertInteractionId);
        }
    }

}
