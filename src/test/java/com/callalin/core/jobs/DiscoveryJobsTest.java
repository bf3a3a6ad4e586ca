/*
 * Seeds three users with four alerts, two of which are the same Ronaldo alert, and signs in as
 * dora. It then checks what the popular, recommended and search jobs of HooksCore return, mapped
 * to titles by the titles helper.
 */
package com.callalin.core.jobs;

import com.callalin.Backend;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;

/** Other people's alerts: popular, recommended and searched. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void otherPeoplesAlertsAreFound() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String dora = backend.signUp("dora@example.com", "secret");
        String eva = backend.signUp("eva@example.com", "secret");
        String fran = backend.signUp("fran@example.com", "secret");
        backend.createAlert(dora, "13", Map.of("player", "Lionel Messi"));
        backend.createAlert(eva, "13", Map.of("player", "Cristiano Ronaldo"));
        backend.createAlert(eva, "21", Map.of("director", "Greta Gerwig"));
        backend.createAlert(fran, "13", Map.of("player", "Cristiano Ronaldo"));
        await(cb -> core.signIn("dora@example.com", "secret", cb));

        List<String> popular = titles(await(core::fetchPopularAlerts));
        assertEquals(3, popular.size());
        // Three distinct alerts come back, with the alert that two users share first.
        assertEquals("News about Cristiano Ronaldo", popular.get(0));
        assertEquals(Arrays.asList("News about Cristiano Ronaldo"), titles(await(core::fetchRecommendedAlerts)));
        // A lower-case surname is expected to find the film alert by its director.
        assertEquals(Arrays.asList("New films by Greta Gerwig"), titles(await(cb -> core.searchAlerts("gerwig", cb))));
    }

    /**
     * Each returned element is expected to be an Alert; any other type fails the cast.
     */
    private static List<String> titles(Object[] alerts) {
        List<String> titles = new ArrayList<>();
        for (Object a : alerts) titles.add(((Alert) a).getTitle());
        return titles;
    }
}
