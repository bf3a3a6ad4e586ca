/*
 * Runs HooksNetwork against an in-process HttpServer on loopback that answers every path with
 * status 200 and the body in `answer`, so each test sets a body and checks what the client made of
 * it. Requests whose path does not start with /parse are recorded with their path and sorted
 * query, have their User-Agent kept and are delayed by `delay`. /parse paths skip all of that. The
 * server's URL goes into a system property in @BeforeClass, before setUp builds any HooksNetwork.
 */
package com.callalin.core;

import com.callalin.android.Application;
import com.callalin.core.boundaries.network.HooksNetwork;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.network.exception.AuthenticationRequiredException;
import com.callalin.core.boundaries.network.exception.BadPasswordException;
import com.callalin.core.boundaries.network.exception.BadResponseFormatException;
import com.callalin.core.boundaries.network.exception.InvalidCredentialsException;
import com.callalin.core.boundaries.network.exception.InvalidEmailException;
import com.callalin.core.boundaries.network.exception.MalformedAuthorizationKeyException;
import com.callalin.core.boundaries.network.exception.NetworkException;
import com.callalin.core.boundaries.network.exception.OutdatedVersionException;
import com.callalin.core.boundaries.network.exception.ServiceAlreadyLinkedException;
import com.callalin.core.boundaries.network.exception.UserAlreadyExistsException;
import com.parse.ParseProcess;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** How HooksNetwork reads the server's answers (error codes) and writes its paging anchors, against a server that answers a set body. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private static HttpServer server;
    /**
     * These fields are volatile because the server's handler threads read them while the test
     * thread writes them.
     */
    private static volatile String answer;
    private static volatile String agent;
    private static volatile long delay;
    /**
     * The list is synchronized for the same reason, and the paging test clears it before making
     * its own calls.
     */
    private static final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private HooksNetwork network;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            if (!x.getRequestURI().getRawPath().startsWith("/parse")) {
                asked.add(x.getRequestURI().getRawPath() + "?" + sorted(x.getRequestURI().getRawQuery()));
                agent = x.getRequestHeaders().getFirst("User-Agent");
                try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // The body is read on every request, so a new `answer` takes effect from the next
            // call.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Status is 200 even for error bodies, so the client can learn of an error only from
            // the JSON "status" and "code".
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty(Application.SERVER_URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        network = new HooksNetwork(RuntimeEnvironment.getApplication());
        network.setAuthorizationToken("token");
    }

    @After
    public void tearDown() {
        ParseProcess.end();
    }

    @Test
    public void errorCodesReachCallersAsTheCauseOfANetworkException() throws Exception {
        // A LinkedHashMap keeps the cases in the order listed. Each key is a JSON literal, quoted
        // for string codes and bare for the number 7.
        Map<String, Class<?>> causes = new LinkedHashMap<>();
        causes.put("\"ERROR_BAD_EMAIL\"", InvalidEmailException.class);
        causes.put("\"ERROR_BAD_PASSWORD\"", BadPasswordException.class);
        causes.put("\"ERROR_USER_EXISTS\"", UserAlreadyExistsException.class);
        causes.put("\"AUTHENTICATION_REQUIRED\"", AuthenticationRequiredException.class);
        causes.put("\"AUTHENTICATION_FAILED\"", InvalidCredentialsException.class);
        causes.put("\"AUTHENTICATION_FAILED_MALFORMED\"", MalformedAuthorizationKeyException.class);
        causes.put("\"BELONGS_TO_OTHER_USER\"", ServiceAlreadyLinkedException.class);
        causes.put("\"OUTDATED\"", OutdatedVersionException.class);
        // An unknown string code gives a plain NetworkException as the cause, and the number 7
        // gives a ClassCastException.
        causes.put("\"SOMETHING_NEW\"", NetworkException.class);
        causes.put("7", ClassCastException.class);
        for (Map.Entry<String, Class<?>> c : causes.entrySet()) {
            answer = "{\"status\":\"ERROR\",\"code\":" + c.getKey() + "}";
            try {
                network.fetchUserInfo();
                fail("no exception for " + c.getKey());
            } catch (NetworkException e) {
                // The key is passed as the assertion message, so a mismatch names the code that
                // failed.
                assertEquals(c.getKey(), c.getValue(), e.getCause().getClass());
            }
        }
        // With status "OK", the code is ignored and the body comes back as read.
        answer = "{\"status\":\"OK\",\"code\":\"OUTDATED\"}";
        assertEquals("OK", network.fetchUserInfo().get("status"));
        // An array body is returned as a list, and the error-looking object inside it is not
        // checked.
        answer = "[{\"status\":\"ERROR\",\"code\":\"OUTDATED\"}]";
        assertEquals(1, network.fetchAlerts().size());
        answer = "<html>Bad gateway</html>";
        try {
            network.fetchUserInfo();
            fail("no exception for a body that is not JSON");
        } catch (BadResponseFormatException expected) {
            // not wrapped
        }
    }

    @Test
    public void requestsCarryTheAppsUserAgentAndGiveUpOnASilentServer() throws Exception {
        answer = "{}";
        network.fetchUserInfo();
        assertEquals("Hooks/android/1.0", agent);
        delay = 6000;
        try {
            network.fetchUserInfo();
            fail("no timeout for an answer 6 s late");
        } catch (SocketTimeoutException expected) {
            // the 5 s read timeout, not OkHttp's default 10 s
        } finally {
            // `delay` is static and shared with the server thread, so it is reset even when the
            // call fails, keeping later requests undelayed.
            delay = 0;
        }
    }

    @Test
    public void pagingAnchorsTravelAsQueryParameters() throws Exception {
        answer = "[]";
        asked.clear();
        // Trace: SINCE turns the anchor "40" into min_id=40 next to alert_id=7 and limit=20. UNTIL
        // turns it into max_id=40 and drops the null limit. NONE with null arguments sends no
        // parameters at all.
        network.fetchNotifications("40", Network.Reference.SINCE, "7", "20");
        network.fetchNotifications("40", Network.Reference.UNTIL, "7", null);
        network.fetchNotifications("40", Network.Reference.NONE, null, null);
        // SINCE becomes since= and UNTIL becomes until=, the extra argument adds limit=5, and a
        // null date sends no parameters.
        network.fetchEvents(new Date(1234000), Network.Reference.SINCE);
        network.fetchEvents(new Date(1234000), Network.Reference.UNTIL, "5");
        network.fetchEvents(null, Network.Reference.SINCE);
        assertEquals(Arrays.asList(
                "/notifications?alert_id=7&limit=20&min_id=40",
                "/notifications?alert_id=7&max_id=40",
                "/notifications?",
                "/events?since=12340000",
                "/events?limit=5&until=12340000",
                "/events?"), asked);
    }

    /**
     * Sorting the pairs makes the recorded query independent of the order the client wrote them
     * in. A null query becomes "", which is why parameterless calls are recorded as a bare path
     * and "?".
     */
    private static String sorted(String query) {
        if (query == null) return "";
        List<String> pairs = new ArrayList<>(Arrays.asList(query.split("&")));
        Collections.sort(pairs);
        return String.join("&", pairs);
    }
}
