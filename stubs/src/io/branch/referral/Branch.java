// Stand-in for the Branch SDK (Branch's service can't be reached from here): a session's link data is read
// from the query of the Uri that opened the activity, with "+clicked_branch_link" true; without such a
// Uri the data is just "+clicked_branch_link": false.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private Branch() {
    }

    /**
     * This stub ignores the context, unlike the Branch SDK, which uses it to read its key.
     */
    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** Answers the listener on the main thread. */
    public boolean initSession(final BranchReferralInitListener listener, final Uri data, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    boolean clicked = data != null && data.getQuery() != null;
                    if (clicked) {
                        for (String name : data.getQueryParameterNames()) {
                            params.put(name, data.getQueryParameter(name));
                        }
                    }
                    params.put("+clicked_branch_link", clicked);
                } catch (JSONException e) {
                    listener.onInitFinished(new JSONObject(), new BranchError("The link can't be read: " + data));
                    return;
                }
                listener.onInitFinished(params, null);
            }
        });
        return true;
    }
}
