// Stand-in for Google Play services' InstanceIDListenerService (Google's servers can't be reached from
// here): whenever it is started it calls onTokenRefresh. Tokens here never change by themselves, so only
// whoever wants a refresh starts it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
