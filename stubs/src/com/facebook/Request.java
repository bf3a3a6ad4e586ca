// Stand-in for the Facebook SDK 3.x Request (Facebook can't be reached from here): the "me" request
// answers, on the main thread, with the stand-in's Facebook user when the session is open, and null
// otherwise.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * This returns nothing. The SDK's executeAsync returns the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                if (session != null && session.isOpened()) {
                    final Map<String, Object> me = session.me();
                    user = new GraphUser() {
                        @Override
                        public Map<String, Object> asMap() {
                            return me;
                        }
                    };
                }
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }
}
