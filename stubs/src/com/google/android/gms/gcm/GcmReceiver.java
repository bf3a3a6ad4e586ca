// Stand-in for Google Play services' GcmReceiver (Google's servers can't be reached from here): it passes
// a received message on to this app's service that handles com.google.android.c2dm.intent.RECEIVE (the
// broadcast's category, the package name, is not part of the service's filter).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Intent message = new Intent(intent).setComponent(null).setPackage(context.getPackageName());
            message.removeCategory(context.getPackageName());
            // Unlike the wakeful GcmReceiver, this holds no wake lock.
            context.startService(message);
        }
    }
}
