// Stand-in for Google Play services' InstanceID (Google's servers can't be reached from here): it makes
// up a token for each sender and scope and keeps it for this install until it is deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid.stand-in";
    private static InstanceID instance;

    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) {
        return getToken(authorizedEntity, scope, null);
    }

    /**
     * Makes no network call and declares no IOException, unlike Play services.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = "iid-" + UUID.randomUUID();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) {
        tokens.edit().remove(authorizedEntity + "|" + scope).commit();
    }

    public synchronized void deleteInstanceID() {
        tokens.edit().clear().commit();
    }
}
