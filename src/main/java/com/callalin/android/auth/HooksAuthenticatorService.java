/*
 * Exposes the account authenticator: each bind builds a new HooksAuthenticator for this service
 * and returns its binder.
 */
package com.callalin.android.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HooksAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        HooksAuthenticator authenticator = new HooksAuthenticator(this);
        return authenticator.getIBinder();
    }

}
