/*
 * Signs in one user and pushes settings and side requests through HooksCore. User parameters are
 * written and then synchronized back, and a time zone is read back through user info. A
 * synchronous ping is checked, and a conversation created on the stub backend is synchronized into
 * storage.
 */
package com.callalin.core.jobs;

import com.callalin.Backend;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Conversation;
import com.callalin.core.entities.UserParameter;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static com.callalin.core.jobs.Stored.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** User parameters, time zone, ping and conversations. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void settingsAndSidelinesReachTheServer() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("pia@example.com", "secret");
        await(cb -> core.signIn("pia@example.com", "secret", cb));

        Map<String, Object> team = Map.of("id", "1", "name", "Real Madrid");
        // One parameter holds a map and the other a plain string; both are expected to come back
        // equal after the round trip.
        List<UserParameter> parameters = Arrays.asList(UserParameter.newInstance("team", team), UserParameter.newInstance("city", "Madrid"));
        await(cb -> core.addUserParameter(parameters, cb));
        await(core::synchronizeUserParameters);
        assertEquals(team, query(UserParameter.class, "identifier", "team").get(0).getValue());
        assertEquals("Madrid", query(UserParameter.class, "identifier", "city").get(0).getValue());

        await(cb -> core.setTimeZone("Europe/Madrid", cb));
        // The time zone is checked only after a full sync, through the user info the core holds.
        await(cb -> core.synchronizeAll(true, false, false, cb));
        assertEquals("Europe/Madrid", ((Map) await(core::getUserInfo)[0]).get("timezone"));

        // ping answers directly rather than through a callback, and the request path carries the
        // user's id.
        assertTrue(core.ping());
        assertTrue(backend.requests().contains("GET /aux/android/ping/" + userId));

        String alertId = backend.createAlert(userId, "13", Map.of("player", "Lionel Messi"));
        // The conversation links the alert just created, so its related alerts list holds that one
        // id.
        String chat = backend.addConversation(userId, "Football talk", "https://img.example/ball.png", Arrays.asList(alertId));
        await(core::synchronizeConversations);
        List<Conversation> conversations = query(Conversation.class, null, null);
        assertEquals(1, conversations.size());
        assertEquals(chat, conversations.get(0).getIdentifier());
        assertEquals("Football talk", conversations.get(0).getName());
        assertEquals(Arrays.asList(alertId), conversations.get(0).getRelatedAlerts());
        // A conversation built without related alerts prints that field as null.
        assertTrue(new Conversation(Map.<String, Object>of("id", "9")).toString().contains("relatedAlerts = null"));
    }
}
