/*
 * Edits an existing alert. The alert and a referrer arrive in the fragment arguments, and the
 * alert's hook is fetched from storage asynchronously. updateFormView then builds the form from
 * that hook and overwrites it with the alert's stored parameters, title and notification scheme.
 * When the create action is chosen, the built form is sent to HooksCore as an update of the same
 * alert identifier, with a progress dialog shown until a callback arrives. Each interaction id is
 * kept in a field, registered when the interaction starts and removed in both of its callbacks.
 */
package com.callalin.android.fragments.configure;

import android.app.Activity;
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
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Hook;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class EditAlertFragment extends BaseConfigureHookFragment {

    /**
     * Argument keys that newInstance writes and onActivityCreated reads back; the class-name
     * prefix keeps them distinct from other keys in the same bundle.
     */
    private static final String ARG_ALERT = "EditAlertFragment:alert";
    private static final String ARG_REFERRER = "EditAlertFragment:referrer";
    private Alert alert;
    private String referrer;
    /**
     * Ids returned by HooksCore for the running load and update; the callbacks read these fields
     * to deregister their own interaction.
     */
    private long loadHookInteractionId;
    private long updateAlertInteractionId;

    /**
     * Returns a new instance of this fragment for the given alert.
     * @param alert the alert to edit.
     */
    public static EditAlertFragment newInstance(Alert alert, String referrer) {
        // The alert is stored serialized in the arguments bundle, so it can be read again after
        // the system recreates the fragment; the referrer is only used for the open event.
        EditAlertFragment fragment = new EditAlertFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ALERT, alert);
        args.putString(ARG_REFERRER, referrer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment created without newInstance has no arguments and fails here with a
        // NullPointerException.
        alert = (Alert) getArguments().getSerializable(ARG_ALERT);
        referrer = getArguments().getString(ARG_REFERRER);
        // Starts the asynchronous hook lookup; updateFormView builds its elements from the hook
        // field, which this lookup sets.
        loadHook(alert.getHookIdentifier());

        // The open event goes to the Flurry platform only, tagged with the referrer and the
        // alert's hook and category.
        Pixalytics.get().trackEvent(getActivity(), new Event.Builder()
                .name("didOpenEditForm")
                .property("referrer", referrer)
                .property("hook_id", alert.getHookIdentifier())
                .property("alert_id", alert.getIdentifier())
                .property("alert_title", alert.getTitle())
                .property("category_id", alert.getCategoryIdentifier())
                .property("category_text", alert.getCategoryText())
                .build(),
                TrackingPlatform.FLURRY.getId());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the create action triggers an update; every item, this one included, still goes on
        // to the superclass handler.
        switch(id) {
            case R.id.action_create:
                updateAlert();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateFormView() throws Throwable {
        // Values set while the elements are built are then overwritten from the alert's
        // parameters. An element whose name is absent from the parameters keeps its saved user
        // parameter or "selected" default.
        hookElements = fillAllElements(HookElement.buildElements(hook, this, getActivity()));
        // The base update runs after hookElements is replaced, and the title and switches are set
        // after it, so within this method the alert's own values are applied last.
        super.updateFormView();
        ((TextView) getView().findViewById(R.id.hook_title)).setText(alert.getTitle());
        // The notification scheme values are unboxed, so a missing display_alert or sound key
        // gives null and a NullPointerException out of this method.
        push.setChecked((Boolean) alert.getNotificationScheme().get("display_alert"));
        sound.setChecked((Boolean) alert.getNotificationScheme().get("sound"));
    }

    /**
     * Get the hook from the database using the Hook identifier in the alert.
     *
     * @param hookIdentifier the hook identifier.
     */
    private void loadHook(final String hookIdentifier) {
        // The request asks for every stored Hook; the match on identifier is done in the callback
        // rather than in the query.
        Storage.Request request = new Storage.Request(Hook.class);
        loadHookInteractionId = HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                // Deregisters first, so the id is removed however the rest of the completion ends.
                removeCancelOnDestroyInteraction(loadHookInteractionId);
                try {
                    // The Object array is cast unchecked to a list of hooks and copied; an element
                    // that is not a Hook only fails when the loop reads it, and that exception is
                    // caught and logged below.
                    List<Hook> hooksList = new ArrayList<>((List<Hook>) (List) Arrays.asList(results));
                    // The first hook with the alert's identifier wins; if none matches, hook keeps
                    // its old value, loadUserParameter is not called and nothing is shown to the
                    // user.
                    for (Hook h : hooksList) {
                        if (h.getIdentifier().equals(hookIdentifier)) {
                            hook = h;
                            loadUserParameter();
                            break;
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "Could not get the hook associated with this alert");
                }
            }

            @Override
            public void onInteractionException(Exception exception) {
                removeCancelOnDestroyInteraction(loadHookInteractionId);
                Timber.e(exception, "Could not get the hook associated with this alert");
                // A storage failure ends this screen: the user sees a toast and the host activity
                // is finished.
                ToastHelper.buildToast(getActivity(), R.string.alert_loading_message_error).show();
                getActivity().finish();
            }
        });
        // Registered only after queryStorage returns, since the id is not known before that.
        addCancelOnDestroyInteraction(loadHookInteractionId);
    }

    /**
     * Fill all the hook elements with the alert parameters.
     *
     * @param elements all the elements from the hook.
     * @return the filled elements.
     */
    private List<HookElement> fillAllElements(List<HookElement> elements) {
        // Elements are changed in place and the same list is returned. Example: parameters
        // {"city": "Paris"} set the value of the element named city to "Paris" and leave every
        // other element's value unchanged.
        for (HookElement hookElement : elements) {
            if (alert.getParameters().containsKey(hookElement.getName())) {
                hookElement.setValue(alert.getParameters().get(hookElement.getName()));
            }
        }
        return elements;
    }

    private void updateAlert() {
        // A null result from buildForm stops here, with no dialog and no request.
        Map<String, Object> alertInfo = buildForm();
        if (alertInfo != null) {
            // Indeterminate spinner with no min/max shown; the two callbacks below are what
            // dismiss it.
            final MaterialDialog dialog = new SafeMaterialDialog.Builder(getActivity())
                    .progress(true, 0, false)
                    .content(R.string.hook_edit_alert_updating)
                    .build();
            dialog.show();

            // The form map is sent as an update of this alert's identifier, not as a new alert.
            updateAlertInteractionId = HooksCore.getInstance().updateAlert(alertInfo,
                    alert.getIdentifier(),
                    new HooksCore.InteractionCallback() {
                        @Override
                        public void onInteractionCompletion(Object[] results) {
                            // getString and the other fragment calls throw IllegalStateException
                            // once the fragment is detached; the catch below logs a warning and
                            // skips the remaining steps.
                            try {
                                removeCancelOnDestroyInteraction(updateAlertInteractionId);
                                ToastHelper.buildToast(getActivity(), getString(R.string.hook_edit_alert_successfully)).show();
                                SafeTaplytics.logEvent("CreatedAlert");
                                Pixalytics.get().trackEvent(getActivity(), new Event.Builder()
                                                .name("didEditAlert")
                                                .property("referrer", "alertEditScreen")
                                                .property("alert_id", alert.getIdentifier())
                                                .property("alert_title", alert.getTitle())
                                                .property("hook_id", hook.getIdentifier())
                                                .property("hook_title", hook.getTitle())
                                                .property("category_id", hook.getCategoryIdentifier())
                                                .property("category_text", hook.getCategoryText())
                                                .build(),
                                        TrackingPlatform.FLURRY.getId());
                                addUserParameters();
                                dialog.dismiss();

                                // The interactor is expected to return the edited alert as
                                // results[0]; anything else only logs an error, and the activity
                                // still finishes below.
                                if (results != null && results.length > 0 && results[0] instanceof Alert) {
                                    Alert editedAlert = (Alert) results[0];
                                    // The share screen opens only when the SHARE_ALERT experiment
                                    // gives the SHARE variation and the edited alert's category is
                                    // shareable; in every other case related alerts are shown.
                                    if (Experiment.SHARE_ALERT.getVariation(getActivity()).equals(Variation.SHARE) &&
                                            ShareAlertHelper.isShareableCategory(editedAlert.getCategoryText())) {
                                        ShareAlertActivity.startActivity(getActivity(), editedAlert);
                                    } else {
                                        RelatedAlertsActivity.startActivity(getActivity(), editedAlert);
                                    }
                                } else {
                                    Timber.e("Seems there is an error in the return of the interactor while creating the alert, the results are empty");
                                }

                                // RESULT_OK with no data is set in both the follow-up branch and
                                // the error-log branch before the host activity closes.
                                getActivity().setResult(Activity.RESULT_OK, null);
                                getActivity().finish();
                            } catch (IllegalStateException e) {
                                Timber.w("EditAlertFragment not attached to Activity, seems the user left too early");
                            }
                        }

                        @Override
                        public void onInteractionException(Exception exception) {
                            try {
                                removeCancelOnDestroyInteraction(updateAlertInteractionId);
                                ToastHelper.buildToast(getActivity(), R.string.hook_create_alert_error).show();
                                // On failure the activity is not finished; only the dialog is
                                // closed and a toast is shown.
                                dialog.dismiss();
                                Timber.e(exception, "Error creating Alert");
                            } catch (IllegalStateException e) {
                                Timber.w("EditAlertFragment not attached to Activity, seems the user left too early");
                            }
                        }
                    });

            addCancelOnDestroyInteraction(updateAlertInteractionId);
        }
    }
}
