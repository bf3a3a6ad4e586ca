package com.callalin.android.util;

import android.app.Activity;
import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Opens Branch deep links that create an alert for a hook.
 */
public class BranchHelper {

    private static final String TAG = BranchHelper.class.getSimpleName();

    public static void checkDeepLink(final Activity context) {
        // Branch is obtained from the application context, but the session uses the activity's
        // intent data.
        final Branch branch = Branch.getInstance(context.getApplicationContext());
        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // -1 marks a missing hook id; the id is read before checking whether a link
                    // was clicked.
                    int hookId = referringParams.optInt("hook_id", -1);
                    // Missing alert or notification parameters fall back to an empty JSON object
                    // string.
                    String alertParams = referringParams.optString("alert_params", "{}");
                    String notificationScheme = referringParams.optString("notification_scheme", "{}");

                    // params are the deep linked params associated with the link that the user clicked before showing up
                    // params will be empty if no data found
                    if (referringParams.length() == 0 || !referringParams.optBoolean("+clicked_branch_link", false)) {
                        Log.v(TAG, "Branch link not opened: " + referringParams.toString());
                        return;
                    }

                    // A Branch link was used to open this app!
                    // check if launched from our expected link, and that we have an hookId id, else we ignore it
                    if (hookId != -1) {

                        Log.i(TAG, "Opened create alert link from branch -> hookId: " + hookId + " , alertParams: " + alertParams + " , notificationScheme: " + notificationScheme);
                        // The numeric hook id is passed on as a string.
                        DeepLinkHelper.loadHookAndCreateAlert(context, String.valueOf(hookId), alertParams, notificationScheme);

                    } else {
                        Log.w(TAG, "Branch link opened but without required parameter hookId");
                    }

                } else {
                    // Errors are only logged; no deep link is handled.
                    Log.w(TAG, "Error checking branch link: " + error.getMessage());
                }
            }
        }, context.getIntent().getData(), context);
    }
}
