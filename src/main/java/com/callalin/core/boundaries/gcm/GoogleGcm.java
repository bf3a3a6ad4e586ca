/*
 * Wraps Google's InstanceID API for one fixed sender ID, fetching or deleting the token under the
 * "GCM" scope, and keeps the last token in shared preferences under gcm_last_token. Every method
 * is synchronized on the instance, so token calls and preference reads and writes on one object
 * never interleave.
 */
package com.callalin.core.boundaries.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.boundaries.Boundary;

import timber.log.Timber;

public class GoogleGcm extends Boundary implements Gcm {

    private static final String GCM_LAST_TOKEN = "gcm_last_token";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GoogleGcm(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public synchronized String getGCMSenderId() {
        return SENDER_ID;
    }

    @Override
    @Deprecated
    public synchronized String register() throws Exception {

        InstanceID instance = InstanceID.getInstance(getApplicationContext());
        String registrationId;
        try {
            registrationId  = instance.getToken(SENDER_ID, "GCM");
        }catch (Exception e) {
            Timber.e(e, "GCM Failed to register. This is pretty bad");
            throw e;
        }

        Timber.i("Registered with GCM");
        return registrationId;
    }

    @Override
    @Deprecated
    public synchronized void unregister() throws Exception {
        Timber.i("Unregister with GCM");
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        instanceID.deleteToken(SENDER_ID, "GCM");
    }

    @Override
    public synchronized void saveToken(String lastToken) {
        SharedPreferencesHelper.saveStringValue(getApplicationContext(), GCM_LAST_TOKEN, lastToken);
        Timber.i("Saved GCM registration ID");
    }

    @Override
    public synchronized String getLastToken() {
        return SharedPreferencesHelper.getStringValue(getApplicationContext(), GCM_LAST_TOKEN);
    }
}
