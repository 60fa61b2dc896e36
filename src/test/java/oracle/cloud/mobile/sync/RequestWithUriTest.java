/*
 * Drives Synchronization.requestWithUri against the in-memory backend and checks each raw answer,
 * both as the callback sees it and as the backend stored it. Requests run asynchronously, so every
 * call hands an Answer to the library and then blocks on its latch before asserting. The backend's
 * get and requests let a test look at stored state and at the request lines that were received.
 * One test skips requestWithUri and sends a Request through RestClient on its own thread.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestClient;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** J1: raw requests through the cache with Synchronization.requestWithUri. */
public class RequestWithUriTest extends BackendTestBase {

    /** Collects the one answer of a raw request. */
    static class Answer implements SynchronizationCallback {
        /**
         * Either callback counts this down, so await returns after the first answer, whichever
         * kind it is.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        int code;
        String body;
        String error;

        @Override
        public void onComplete(int statusCode, Map<String, String> headers, InputStream stream) {
            code = statusCode;
            try {
                // A null stream leaves body null. A failed read puts the exception text in error,
                // and the latch still opens.
                body = stream == null ? null : new String(ByteStreams.toByteArray(stream), StandardCharsets.UTF_8);
            } catch (Exception e) {
                error = e.toString();
            }
            // Counting down after the fields are set means a thread returning from await sees them
            // filled in.
            done.countDown();
        }

        @Override
        public void onError(int errorCode, Map<String, String> headers, String errorMessage) {
            // The error code goes into the same field as a status, so tests can assert on code
            // without knowing which callback ran.
            code = errorCode;
            error = errorMessage;
            done.countDown();
        }

        Answer await() throws Exception {
            // On a timeout the test fails with "no answer" instead of asserting on code 0 and a
            // null body.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Turns contentType into a one-entry Content-Type map and body into UTF-8 bytes, passing null
     * for either when it is absent, then blocks until the request is answered.
     */
    static Answer request(Synchronization sync, String uri, RequestMethod method, SyncPolicy policy,
                          String contentType, String body) throws Exception {
        Answer answer = new Answer();
        sync.requestWithUri(uri, method, policy,
                contentType == null ? null : Collections.singletonMap("Content-Type", contentType),
                body == null ? null : body.getBytes(StandardCharsets.UTF_8), answer);
        return answer.await();
    }

    @Test
    public void postGetPutDeleteAndPatchThrows() throws Exception {
        String things = baseUrl + "/mobile/custom/raw/things";
        // The backend writes the new id into a stored JSON object, so the id is read from the
        // POST's answer body.
        Answer posted = request(sync, things, RequestMethod.POST, null, "application/json", "{\"name\":\"a\"}");
        assertEquals(201, posted.code);
        // For example, if the id is "1", uri becomes baseUrl + "/mobile/custom/raw/things/1".
        String uri = things + "/" + new JSONObject(posted.body).getString("id");

        Answer got = request(sync, uri, RequestMethod.GET, new SyncPolicy(), null, null);
        assertEquals(200, got.code);
        assertEquals("a", new JSONObject(got.body).getString("name"));

        Answer put = request(sync, uri, RequestMethod.PUT, null, "application/json", "{\"name\":\"b\"}");
        assertEquals(200, put.code);
        // This reads the backend's own copy, keyed by the path without baseUrl, so it confirms the
        // PUT was stored and not only answered.
        assertEquals("b", new JSONObject(new String(backend.get(uri.substring(baseUrl.length())).body,
                StandardCharsets.UTF_8)).getString("name"));

        assertEquals(200, request(sync, uri, RequestMethod.DELETE, null, null, null).code);
        assertNull(backend.get(uri.substring(baseUrl.length())));

        try {
            // The call itself must throw. fail raises AssertionError, which is an Error and not an
            // Exception, so this catch does not swallow it.
            sync.requestWithUri(uri, RequestMethod.PATCH, null, null, null, new Answer());
            fail("PATCH should throw");
        } catch (Exception expected) {
        }
    }

    /** A relative uri once failed on the policy lookup, and a POST with no body was never sent. */
    @Test
    public void relativeUriWithoutBodyIsSent() throws Exception {
        Answer posted = request(sync, "/mobile/custom/raw/notes", RequestMethod.POST, null, "text/plain", null);
        // Passing posted.error as the assert message shows the library's error text if the status
        // is not 201.
        assertEquals(posted.error, 201, posted.code);
        // requests() holds "METHOD path" lines, so this shows the body-less POST reached the
        // server.
        assertTrue(backend.requests().contains("POST /mobile/custom/raw/notes"));
    }

    /** A collection's items came back as JSON strings instead of the objects the backend sent. */
    @Test
    public void collectionItemsComeBackAsObjects() throws Exception {
        // Nothing is stored at .../tags itself, so the GET receives the collection answer, whose
        // items array holds objects.
        backend.put("/mobile/custom/raw/tags/1", "{\"label\":\"fiction\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        Answer got = request(sync, baseUrl + "/mobile/custom/raw/tags", RequestMethod.GET, null, null, null);
        assertEquals("fiction", new JSONObject(got.body).getJSONArray("items").getJSONObject(0).getString("label"));
    }

    /** The success overload once followed whatever call was made last, not this request. */
    @Test
    public void rawRequestAnsweredWhileAnEndpointCallIsMade() throws Exception {
        backend.put("/mobile/custom/raw/mixed/1", "{\"name\":\"m\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        Answer raw = new Answer();
        // The raw request is not awaited here. The endpoint fetch runs while it may still be
        // pending, and its answer is checked only afterwards.
        sync.requestWithUri(baseUrl + "/mobile/custom/raw/mixed/1", RequestMethod.GET, null, null, null, raw);
        MobileEndpoint endpoint = sync.openMobileEndpoint("raw", "mixed", Item.class);
        Result<Item> fetched = new Result<>();
        endpoint.fetchObject("1").fromService().execute(fetched);
        assertEquals("m", fetched.get().name());
        assertEquals("m", new JSONObject(raw.await().body).getString("name"));
    }

    /** After the REST worker stopped no request ran; and each request logged the credentials. */
    @Test
    public void requestAfterTheRestWorkerStopped() throws Exception {
        RestWorker.getWorker().stop(false);
        assertEquals(201, request(sync, baseUrl + "/mobile/custom/raw/after", RequestMethod.POST, null, "text/plain", "a").code);
        // String.valueOf turns a null message into "null", so contains never meets a null.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // No captured log message may contain this fixed string.
            assertFalse(item.msg, String.valueOf(item.msg).contains("dXNlcjpwYXNz"));
        }
    }

    /** An empty body declared 0 bytes long was read with an empty buffer for ever. */
    @Test
    public void bodyOfLengthZeroIsSent() throws Exception {
        sync.getNetworkStatus();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        // The body is an empty stream, and the length argument is 0.
        final Request post = new Request(2, new URI(baseUrl + "/mobile/custom/raw/zero"), headers,
                new BufferedInputStream(new ByteArrayInputStream(new byte[0])), 0, null, false, 0L);
        // A one-element array lets the anonymous thread hand its Response back to the test.
        final Response[] sent = new Response[1];
        // A daemon thread with a 10-second join keeps a read that never ends from hanging the run.
        // If it times out, sent[0] is still null and getStatus throws, which fails the test.
        Thread thread = new Thread() {
            public void run() { sent[0] = new RestClient().execute(post); }
        };
        thread.setDaemon(true);
        thread.start();
        thread.join(10000);
        assertEquals(201, sent[0].getStatus());
    }
}
