/*
 * Drives the synchronizer through its connection interface the way plain HTTP code would: set a
 * method and headers, optionally write a body, then read the status, headers and body. The tests
 * cover create, cache read and delete, PATCH, bodies written after the output stream opens,
 * refresh settings passed as headers, a scheduled refresh behind a cache read, and a POST with no
 * body stream.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;
import oracle.cloud.mobile.sync.net.HttpConnection;
import oracle.cloud.mobile.sync.net.HttpConnectionImpl;

import org.json.JSONObject;
import org.junit.Test;

/** J2: connection-style access through Synchronization.getConnection. */
public class ConnectionTest extends BackendTestBase {

    /**
     * Headers come as alternating names and values. A body, when given, is written without closing
     * its stream, and callers read the response afterwards.
     */
    private HttpConnection open(String url, String method, String body, String... headers) throws Exception {
        HttpConnection conn = sync.getConnection(url);
        conn.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            conn.openOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    private static String body(HttpConnection conn) throws Exception {
        // Reads the whole response stream into memory and decodes it as UTF-8.
        return new String(ByteStreams.toByteArray(conn.openInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    public void postGetFromCacheDelete() throws Exception {
        HttpConnection post = open(baseUrl + "/mobile/custom/conn/things", "POST", "{\"name\":\"a\"}",
                "Content-Type", "application/json");
        assertEquals(201, post.getResponseCode());
        // The new resource's uri is built from the id in the POST response body.
        String uri = baseUrl + "/mobile/custom/conn/things/" + new JSONObject(body(post)).getString("id");
        post.close();

        // Taken before the read, so the response's hit count header can be checked as exactly one
        // more.
        int hits = sync.cacheHitCount();
        HttpConnection get = open(uri, "GET", null, SyncHttpHeaders.FETCH_POLICY_HEADER,
                SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_CACHE);
        assertEquals(200, get.getResponseCode());
        assertEquals("a", new JSONObject(body(get)).getString("name"));
        // The header carries the count as text, so the expected value goes through String.valueOf.
        assertEquals(String.valueOf(hits + 1), get.getHeaderField(SyncHttpHeaders.CACHE_HIT_COUNT_HEADER));
        assertNotNull(get.getHeaderField(SyncHttpHeaders.LAST_SYNC_TIME_HEADER));
        get.close();

        HttpConnection delete = open(uri, "DELETE", null);
        assertEquals(200, delete.getResponseCode());
        delete.close();
        // A null from the backend for this path shows the DELETE reached it.
        assertEquals(null, backend.get(uri.substring(baseUrl.length())));
    }

    /** PATCH was rejected by the HTTP layer. */
    @Test
    public void patchReachesTheBackend() throws Exception {
        backend.put("/mobile/custom/conn/patch/1", "{\"name\":\"p\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        HttpConnection patch = open(baseUrl + "/mobile/custom/conn/patch/1", "PATCH", "{\"price\":3}",
                "Content-Type", "application/json");
        assertEquals(200, patch.getResponseCode());
        // The response holds the seeded name and the patched price together, so the backend merged
        // the patch rather than replacing the resource.
        JSONObject merged = new JSONObject(body(patch));
        assertEquals("p", merged.getString("name"));
        assertEquals(3, merged.getInt("price"));
        patch.close();
    }

    /** A write queued offline was copied before the app wrote its body, so the replay sent nothing. */
    @Test
    public void queuedWriteKeepsTheBodyWrittenLater() throws Exception {
        backend.put("/mobile/custom/conn/visits/1", "{\"visits\":1}".getBytes(StandardCharsets.UTF_8), "application/json");
        final CountDownLatch synced = new CountDownLatch(1);
        // Registered before going offline, so the replay that follows the return online is heard.
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            public void onResourceUpdated(String uri, MobileResource r) { synced.countDown(); }
        });
        sync.setOfflineMode(true);
        HttpConnection put = open(baseUrl + "/mobile/custom/conn/visits/1", "PUT", null, "Content-Type", "application/json",
                SyncHttpHeaders.UPDATE_POLICY_HEADER, SyncHttpHeaders.UPDATE_POLICY_QUEUE_IF_OFFLINE);
        OutputStream out = put.openOutputStream();
        // The pause lets any work started by openOutputStream run before the body is written, so
        // the test checks that the later write is what gets queued and replayed.
        Thread.sleep(500);
        out.write("{\"visits\":4}".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, put.getResponseCode());
        put.close();
        sync.setOfflineMode(false);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        // A visits value of 4 on the backend shows that the replay sent the body written after the
        // pause.
        assertEquals(4, new JSONObject(new String(backend.get("/mobile/custom/conn/visits/1").body, StandardCharsets.UTF_8)).getInt("visits"));
    }

    /** The refresh headers were taken off the request and dropped. */
    @Test
    public void refreshHeadersSetTheSettings() throws Exception {
        backend.put("/mobile/custom/conn/refresh/1", "{\"name\":\"r\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        // The refresh policy and interval travel as request headers; the asserts below read them
        // back from the shared synchronizer's settings.
        HttpConnection get = open(baseUrl + "/mobile/custom/conn/refresh/1", "GET", null,
                SyncHttpHeaders.PERIODIC_REFRESH_POLICY_HEADER,
                SyncHttpHeaders.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS,
                SyncHttpHeaders.PERIODIC_REFRESH_INTERVAL_HEADER, "90");
        assertEquals(200, get.getResponseCode());
        get.close();
        SynchronizerSettings settings = SynchronizerFactory.getSynchronizer().getSettings();
        assertEquals(SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS,
                settings.getPeriodicRefreshPolicy());
        assertEquals(90, settings.getPeriodicRefreshInterval());
    }

    /** A 412 answered with an empty copy of a body written after openOutputStream returned. */
    @Test
    public void staleWriteAnswersTheBodyWritten() throws Exception {
        backend.put("/mobile/custom/conn/stale/1", "{\"name\":\"theirs\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        // The backend is expected to reject this If-Match with 412.
        HttpConnection put = open(baseUrl + "/mobile/custom/conn/stale/1", "PUT", null, "Content-Type", "application/json",
                "If-Match", "\"old\"");
        OutputStream out = put.openOutputStream();
        // As in the queued case, the pause puts the write clearly after openOutputStream returns.
        Thread.sleep(300);
        out.write("{\"name\":\"mine\"}".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(412, put.getResponseCode());
        // The body of the 412 answer must carry the name written after the pause.
        assertEquals("mine", new JSONObject(body(put)).getString("name"));
        put.close();
    }

    /** The scheduled refresh wrote its own status into the answer the caller reads. */
    @Test
    public void scheduledRefreshLeavesTheAnswer() throws Exception {
        String uri = baseUrl + "/mobile/custom/conn/sched/1";
        backend.put(uri.substring(baseUrl.length()), "{\"name\":\"s\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        // This first GET leaves a cached copy; the backend copy is then removed, so the scheduled
        // refresh below meets a missing resource.
        open(uri, "GET", null).close();
        backend.remove(uri.substring(baseUrl.length()));
        final CountDownLatch refreshed = new CountDownLatch(1);
        // The listener goes on the shared synchronizer's settings and counts down when the
        // background refresh finishes, whatever its error.
        SynchronizerFactory.getSynchronizer().getSettings().setSynchronizerCallback(new SyncCacheLifeCycleListener() {
            public void onResourceUpdatedInBackground(SyncResource r, SyncError e) { refreshed.countDown(); }
        });
        HttpConnection get = open(uri, "GET", null, SyncHttpHeaders.FETCH_POLICY_HEADER,
                SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH);
        assertEquals(200, get.getResponseCode());
        assertTrue(refreshed.await(20, TimeUnit.SECONDS));
        // Asked again after the refresh, the response code must still be the 200 of the cache
        // read.
        assertEquals(200, get.getResponseCode());
        get.close();
    }

    /** A POST whose body stream was never opened threw instead of being sent. */
    @Test
    public void plainPostWithoutBody() throws Exception {
        // Built directly rather than through sync.getConnection, and sent with no call to
        // openOutputStream; the backend must still create the resource.
        HttpConnectionImpl post = new HttpConnectionImpl("POST", baseUrl + "/mobile/custom/conn/empty");
        post.setRequestProperty("Content-Type", "text/plain");
        assertEquals(201, post.getResponseCode());
        post.close();
    }
}
