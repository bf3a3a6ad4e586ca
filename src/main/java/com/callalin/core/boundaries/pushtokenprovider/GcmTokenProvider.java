/*
 * Supplies push tokens through the Play services InstanceID API, using the application context
 * kept by Boundary: register requests a token for the fixed sender id with scope "GCM", and
 * unregister deletes the instance id itself rather than a single token.
 */
package com.callalin.core.boundaries.pushtokenprovider;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.callalin.core.boundaries.Boundary;

public class GcmTokenProvider extends Boundary implements PushTokenProvider {
  private static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";

  public GcmTokenProvider(Context applicationContext) {
    super(applicationContext);
  }

  @Override
  public String register() throws Exception {
    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
    return instanceID.getToken(DEFAULT_SENDER_ID, "GCM", null);
  }

  @Override
  public void unregister() throws Exception {
    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
    instanceID.deleteInstanceID();
  }
  
}
