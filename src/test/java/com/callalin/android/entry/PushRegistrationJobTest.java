/*
 * Checks that the push token reaches both the backend and Helpshift's Core, first when the main
 * screen launches and again after Google's instance ID drops its token. Each half waits on
 * background work with Host.until, then compares the token the instance ID now returns with what
 * the backend linked and what Core holds.
 */
package com.callalin.android.entry;

import android.content.Intent;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.core.HooksCore;
import com.callalin.stub.backend.BackendStub;
import com.google.android.gms.iid.InstanceID;
import com.helpshift.Core;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;

/** Job: the main screen's start and a token refresh (HooksInstanceIDListenerService) link the push token and give it to Helpshift. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void theDeviceTokenIsLinked() throws Exception {
        String userId = backend.signUp("rob@example.com", "secret");
        await(cb -> HooksCore.getInstance().signIn("rob@example.com", "secret", cb));
        InstanceID instanceId = InstanceID.getInstance(Host.app());

        Screens.launch();
        // The backend link and Core.deviceToken are each set asynchronously, so the wait covers
        // both.
        Host.until(() -> !backend.devicesOf(userId).isEmpty() && Core.deviceToken != null);
        // Read after the wait; it must match the linked token.
        String token = instanceId.getToken("YOUR_GCM_SENDER_ID", "GCM");
        Map<String, Object> device = backend.devicesOf(userId).get(0);
        assertEquals(token, device.get("deviceToken"));
        // Devices are linked with the type "_android".
        assertEquals("_android", device.get("deviceType"));
        assertEquals(token, Core.deviceToken);

        // Google's service drops the token and tells the app, which registers and links a new one.
        instanceId.deleteInstanceID();
        // Runs the service the manifest names for the InstanceID intent, as the system does when
        // it reports a token refresh.
        Host.runService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(Host.app().getPackageName()));
        Host.until(() -> backend.devicesOf(userId).size() == 2 && !token.equals(Core.deviceToken));
        String renewed = instanceId.getToken("YOUR_GCM_SENDER_ID", "GCM");
        Set<Object> linked = backend.devicesOf(userId).stream().map(d -> d.get("deviceToken")).collect(Collectors.toSet());
        // The old link is kept: the user ends with both tokens, not only the new one.
        assertEquals(new HashSet<>(Arrays.asList(token, renewed)), linked);
        assertEquals(renewed, Core.deviceToken);
    }
}
