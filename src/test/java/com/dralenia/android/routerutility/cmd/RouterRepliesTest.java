/*
 * Starts a local HttpServer that answers each request URI with a body looked up in replies, and
 * sends real commands through a Volley queue. The listeners' callbacks, successes and failure
 * codes alike, are appended to answers. Each test then pumps the main looper for a fixed time and
 * compares the whole list, so a missing callback and a repeated callback both fail. replies and
 * answers are instance fields, so JUnit gives every test its own copies.
 */
package com.dralenia.android.routerutility.cmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.collection.ArrayMap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dralenia.android.routerutility.cmd.RUBaseCommand.ResponseCode;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Router replies that older firmware gives, served as they are, and the one answer each command makes of them. */
@RunWith(RobolectricTestRunner.class)
public class RouterRepliesTest {
    private final Map<String, String> replies = new HashMap<>();
    private final List<Object> answers = new ArrayList<>();
    private HttpServer server;
    private RequestQueue queue;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The key is the path plus the query, e.g. "/cgi-bin/MANGA/data.cgi?option=uptime". An
            // unmapped URI gets an empty body with status 200 rather than a 404.
            byte[] body = replies.getOrDefault(exchange.getRequestURI().toString(), "").getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the UTF-8 body, which is 0 when the URI is
            // unmapped.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Volley delivers results through the main looper, which answers() has to idle before any
        // callback shows up.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Both the queue and the server are created per test, so no request or port carries over
        // to the next test.
        queue.stop();
        server.stop(0);
    }

    /** Runs the main looper for two seconds and returns the listener's answers. */
    private List<Object> answers() throws InterruptedException {
        // 100 rounds of a 20 ms sleep followed by an idle give the network threads time to answer
        // and the main thread time to run callbacks. A second callback within that window would
        // appear as an extra entry.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    /**
     * Success payloads and failure codes land in the same list, so one assertion checks both which
     * callback ran and how often.
     */
    private final RUGetWANStatusCommand.OnGetWANStatusListener wanListener = new RUGetWANStatusCommand.OnGetWANStatusListener() {
        @Override
        public void onSuccess(ArrayMap<Integer, ArrayList<WANStatus>> wanStatusListByPriority) {
            answers.add(wanStatusListByPriority);
        }

        @Override
        public void onFailed(ResponseCode responseCode) {
            answers.add(responseCode);
        }
    };

    @Test
    public void maxWanStatusAnswersOnceWhenItHasNoConnectionsOrKeepsAskingForTheStarter() throws Exception {
        replies.put("/cgi-bin/MANGA/data.cgi?option=wwan_status", "<data><wwan_status/></data>");
        RUGetWANStatusCommand.request(queue, this, url, SystemDetails.ProductType.MAX, null, wanListener);
        assertEquals(List.of(ResponseCode.INVALID_RESPONSE), answers());

        // The listener appends to the shared list, so it is emptied before the second request.
        answers.clear();
        // Without any wwan_status element the command fails differently than with an empty one.
        replies.put("/cgi-bin/MANGA/data.cgi?option=wwan_status", "<data><empty/></data>");
        RUGetWANStatusCommand.request(queue, this, url, SystemDetails.ProductType.MAX, null, wanListener);
        assertEquals(List.of(ResponseCode.UNKNOWN_ERROR), answers());
    }

    @Test
    public void uptimeWithoutTheSystemTimeIsAnInvalidResponse() throws Exception {
        // The reply has info and elapsed but no system time. A success would add internalInfo to
        // answers, so the assertion also proves onSuccess was not called.
        replies.put("/cgi-bin/MANGA/data.cgi?option=uptime", "<data><uptime><info>1 day</info><elapsed>86400</elapsed></uptime></data>");
        RUGetUptimeCommand.request(queue, this, url, new RUGetUptimeCommand.OnRequestListener() {
            @Override
            public void onSuccess(String internalInfo, int elapsedSeconds, String systemTimeString, Date systemTime) {
                answers.add(internalInfo);
            }

            @Override
            public void onFailed(ResponseCode responseCode) {
                answers.add(responseCode);
            }
        });
        assertEquals(List.of(ResponseCode.INVALID_RESPONSE), answers());
    }
}
