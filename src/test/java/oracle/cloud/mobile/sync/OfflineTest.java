/*
 * Tests the offline write queue: writes saved while offline are kept locally rather than sent, are
 * listed by loadOfflineResources, are replayed to the backend in one batch when the device is
 * online again, and are dropped by discardOfflineUpdates. Going offline and online is done either
 * by setOfflineMode or by changing Robolectric's active network and sending a connectivity
 * broadcast. Static helpers queue a fixed set of writes, wait for replay callbacks on
 * CountDownLatches and hand back what they heard. Tests prove what was sent by slicing the
 * backend's request log from an index saved before the action. Most tests end back online so the
 * next one starts online. The last two tests drive the batch client and the batch request builders
 * directly.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.backend.BackendServer;
import oracle.cloud.mobile.sync.internal.DeviceMonitor;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.concrete.BinaryBatchClient;
import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.internal.rest.MCSBatchRequest;
import oracle.cloud.mobile.sync.internal.rest.OPCBatchRequest;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileFile;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J8-J10: the offline queue, its replay in a binary batch, and discard. */
public class OfflineTest extends BackendTestBase {

    /** The sandbox outlives earlier test classes: DeviceMonitor's receivers went with their application. */
    @Before
    public void freshMonitor() throws Exception {
        // Sets DeviceMonitor's static deviceMonitor field to null by reflection before every test;
        // the null target of set works because the field is static.
        Field monitor = DeviceMonitor.class.getDeclaredField("deviceMonitor");
        monitor.setAccessible(true);
        monitor.set(null, null);
    }

    /** The queued resources of one api, as loadOfflineResources lists them. */
    static List<MobileResource> offline(Synchronization sync, String api) throws Exception {
        // The latch and the one-slot array let the anonymous callback hand its result to the
        // waiting test thread, since it can only capture final locals.
        final CountDownLatch done = new CountDownLatch(1);
        // Holds either the loaded list or an AssertionError made from the error message.
        final Object[] out = new Object[1];
        sync.loadOfflineResources(new SyncLocalLoadingCallback() {
            public void onSuccess(List<MobileResource> r) { out[0] = r; done.countDown(); }
            public void onError(String msg) { out[0] = new AssertionError(msg); done.countDown(); }
        });
        // Fails if neither onSuccess nor onError arrives within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Rethrows the callback's error on the test thread, where JUnit sees it.
        if (out[0] instanceof AssertionError) throw (AssertionError) out[0];
        List<MobileResource> list = new ArrayList<>();
        // The queue lists queued resources of every api, so only those under this api are kept;
        // the trailing slash keeps "j8" from matching "/custom/j8c/items/1".
        for (Object r : (List<?>) out[0]) {
            if (((MobileResource) r).getUri().contains("/custom/" + api + "/")) list.add((MobileResource) r);
        }
        return list;
    }

    /**
     * Saves with the given offline flag and waits for the saved item; every caller passes true.
     */
    static Item save(Item item, boolean ifOffline) throws Exception {
        Result<Item> saved = new Result<>();
        item.saveResource(ifOffline, saved);
        return saved.get();
    }

    /** The path of the item queueThree deleted. */
    static String deletedPath;

    /** Saves two items online, goes offline, then queues an update, a delete and a create. */
    static Item[] queueThree(MobileEndpoint endpoint, Runnable goOffline) throws Exception {
        // Both saves happen online and reach the backend, which is why queueWhileOffline expects
        // exactly two more requests.
        Item first = save(((Item) endpoint.createObject()).set("online0", 0), true);
        Item second = save(((Item) endpoint.createObject()).set("online1", 1), true);
        goOffline.run();
        // The change is queued while offline; the saved item from the result replaces the local
        // reference.
        first = save(first.set("changed", 7), true);
        // Stored in the static field for replay, which expects this path in a DELETE once back
        // online.
        deletedPath = path(second);
        Result<Item> deleted = new Result<>();
        second.deleteResource(true, deleted);
        deleted.get();
        Item created = save(((Item) endpoint.createObject()).set("created", 9), true);
        // The order update, delete, create is the order replay expects the batch to send.
        return new Item[] {first, second, created};
    }

    static String path(MobileResource r) {
        // Drops the baseUrl prefix, so baseUrl + "/mobile/custom/j9/items/3" gives
        // "/mobile/custom/j9/items/3", the key the backend is read and written by.
        return r.getUri().substring(baseUrl.length());
    }

    /** Queues three writes, goes online and checks the batch, the backend and the store. */
    static void replay(Synchronization sync, String api, Runnable goOffline, Runnable goOnline) throws Exception {
        Item[] items = queueThree(sync.openMobileEndpoint(api, "items", Item.class), goOffline);
        // One countdown per replayed write; the delete arrives with a null resource, so it counts
        // down but is not stored, which leaves heard with two entries.
        final CountDownLatch synced = new CountDownLatch(3);
        final Map<String, MobileResource> heard = new ConcurrentHashMap<>();
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            public void onResourceUpdated(String uri, MobileResource r) {
                if (r != null) heard.put(uri.substring(baseUrl.length()), r);
                synced.countDown();
            }
        });
        // Counts only operations that ended without an error, so all three writes must succeed.
        final CountDownLatch completed = new CountDownLatch(3);
        SynchronizerFactory.getSynchronizer().getSettings().setSynchronizerCallback(new SyncCacheLifeCycleListener() {
            public void onOfflineOperationCompleted(SyncResource r, SyncError error) {
                if (error == null) completed.countDown();
            }
        });
        // The request log's length before going online marks where the replay's requests begin.
        int before = backend.requests().size();
        goOnline.run();
        assertTrue(synced.await(30, TimeUnit.SECONDS));
        assertTrue(completed.await(30, TimeUnit.SECONDS));
        List<String> sent = backend.requests().subList(before, backend.requests().size());
        // One batch POST, then its sub-requests in queued order: the update as a PUT to its path,
        // the DELETE, and the create as a POST to the collection.
        assertEquals(Arrays.asList("POST " + BackendServer.BATCH, "PUT " + path(items[0]), "DELETE " + deletedPath,
                "POST /mobile/custom/" + api + "/items"), sent);
        assertEquals("changed", new JSONObject(new String(backend.get(path(items[0])).body, "UTF-8")).getString("name"));
        assertNull(backend.get(deletedPath));
        assertEquals(2, heard.size());
        for (MobileResource r : heard.values()) {
            // Each replayed resource carries the backend's current ETag and no longer has offline
            // updates.
            assertEquals(backend.get(path(r)).etag(), r.getSyncResource().getETag());
            assertFalse(r.hasOfflineUpdates());
        }
        // The replay emptied this api's queue.
        assertEquals(0, offline(sync, api).size());
    }

    @Test
    public void queueWhileOffline() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("j8", "items", Item.class);
        int before = backend.requests().size();
        Item[] items = queueThree(endpoint, new Runnable() {
            public void run() { sync.setOfflineMode(true); }
        });
        // Offline mode set by the app reports SyncOfflineTest, unlike the SyncOffline seen when no
        // network is active.
        assertEquals(SyncNetworkStatus.SyncOfflineTest, sync.getNetworkStatus());
        // Only the two online saves reached the backend; the three queued writes sent nothing.
        assertEquals(before + 2, backend.requests().size());
        assertTrue(items[0].hasOfflineUpdates());
        assertTrue(items[2].hasOfflineUpdates());
        List<MobileResource> queued = offline(sync, "j8");
        // The update, the delete and the create make three queued entries.
        assertEquals(3, queued.size());
        for (MobileResource r : queued) assertTrue(r.hasOfflineUpdates());

        SyncPolicy onlineOnly = new SyncPolicy();
        // An item whose policy only saves online must fail to save while offline, and sends
        // nothing.
        onlineOnly.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);
        Item refused = (Item) endpoint.createObject();
        refused.setSyncPolicy(onlineOnly);
        Result<Item> result = new Result<>();
        refused.set("refused", 1).saveResource(result);
        try {
            result.get();
            // AssertionError is an Error, not an Exception, so the catch below does not swallow
            // it.
            throw new AssertionError("saved while offline");
        } catch (Exception expected) {
        }
        assertEquals(before + 2, backend.requests().size());
        // Going online here starts a replay of this test's queued writes.
        sync.setOfflineMode(false);
    }

    @Test
    public void replayWhenSetOnline() throws Exception {
        replay(sync, "j9", new Runnable() {
            public void run() { sync.setOfflineMode(true); }
        }, new Runnable() {
            public void run() { sync.setOfflineMode(false); }
        });
    }

    /** Queues one change of the item offline, goes online and waits for its replay. */
    private Item changeOffline(Item item, String name) throws Exception {
        // Only this one change is queued, so a single replay callback is awaited.
        sync.setOfflineMode(true);
        item = save(item.set(name, 1), true);
        final CountDownLatch synced = new CountDownLatch(1);
        // The callback is registered before going online so the replay cannot finish unheard.
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            public void onResourceUpdated(String uri, MobileResource r) { synced.countDown(); }
        });
        sync.setOfflineMode(false);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        assertEquals(name, new JSONObject(new String(backend.get(path(item)).body, "UTF-8")).getString("name"));
        return item;
    }

    /** Goes online and waits for count replayed resources; gives them by path. */
    static Map<String, MobileResource> replayed(Synchronization sync, int count) throws Exception {
        // Waits for count replay callbacks; a delete counts but is not stored, since its resource
        // is null.
        final CountDownLatch synced = new CountDownLatch(count);
        final Map<String, MobileResource> heard = new ConcurrentHashMap<>();
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            public void onResourceUpdated(String uri, MobileResource r) {
                if (r != null) heard.put(path(r), r);
                synced.countDown();
            }
        });
        sync.setOfflineMode(false);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        return heard;
    }

    /** An object or file created offline and saved again stays one queued create, with the latest content. */
    @Test
    public void createdOfflineAndSavedAgainIsCreatedOnce() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("j8c", "items", Item.class);
        sync.setOfflineMode(true);
        // A create saved offline, then saved again with a new name; the second save must merge
        // into the queued create.
        save(save(((Item) endpoint.createObject()).set("first", 450), true).set("second", 480), true);
        // The same for a file: created with one byte, then saved with another.
        MobileFileTest.save(MobileFileTest.save(sync.openMobileEndpoint("j8c", "files", null).createFile(),
                new byte[] {1}), new byte[] {2});
        // Two queued entries, not four.
        assertEquals(2, offline(sync, "j8c").size());
        int before = backend.requests().size();
        Map<String, MobileResource> heard = replayed(sync, 2);
        // Only creates go out, both as POSTs to their collections; no PUT follows.
        assertEquals(Arrays.asList("POST " + BackendServer.BATCH, "POST /mobile/custom/j8c/items",
                "POST /mobile/custom/j8c/files"), backend.requests().subList(before, backend.requests().size()));
        assertEquals(2, heard.size());
        for (String path : heard.keySet()) {
            byte[] body = backend.get(path).body;
            // The backend holds the latest content: the item's body contains "second" and the
            // file's first byte is 2.
            assertTrue(path.contains("/items/") ? new String(body, "UTF-8").contains("second") : body[0] == 2);
        }
    }

    /** An object or file created and deleted offline is dropped; nothing is sent for it. */
    @Test
    public void createdOfflineAndDeletedIsDropped() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("j8d", "items", Item.class);
        // Saved online first, so its offline change is queued as an update.
        Item kept = save(((Item) endpoint.createObject()).set("kept", 1), true);
        sync.setOfflineMode(true);
        save(kept.set("changed", 2), true);
        Result<Item> deleted = new Result<>();
        // Created and deleted while offline; nothing must be queued or sent for it.
        save(((Item) endpoint.createObject()).set("dropped", 3), true).deleteResource(true, deleted);
        deleted.get();
        Result<MobileFile> fileDeleted = new Result<>();
        MobileFileTest.save(sync.openMobileEndpoint("j8d", "files", null).createFile(), new byte[] {1})
                .deleteResource(true, fileDeleted);
        fileDeleted.get();
        // Only the update of the kept item stays queued.
        assertEquals(1, offline(sync, "j8d").size());
        int before = backend.requests().size();
        replayed(sync, 1);
        // The batch carries just the kept item's PUT.
        assertEquals(Arrays.asList("POST " + BackendServer.BATCH, "PUT " + path(kept)),
                backend.requests().subList(before, backend.requests().size()));
    }

    /** A create the backend refuses (its JSON body does not parse: 500) stays queued, its data kept. */
    @Test
    public void refusedCreateStaysQueued() throws Exception {
        sync.setOfflineMode(true);
        Result<MobileFile> saved = new Result<>();
        // A body of "{" declared as JSON is what makes the backend refuse the create.
        sync.openMobileEndpoint("j9r", "files", null).createFile()
                .saveResource(new ByteArrayInputStream("{".getBytes("UTF-8")), "application/json", saved);
        saved.get();
        final List<Integer> refused = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch heard = new CountDownLatch(1);
        // Records the error code of each failed offline operation; the latch counts any outcome.
        SynchronizerFactory.getSynchronizer().getSettings().setSynchronizerCallback(new SyncCacheLifeCycleListener() {
            public void onOfflineOperationCompleted(SyncResource r, SyncError error) {
                if (error != null) refused.add(error.getCode());
                heard.countDown();
            }
        });
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            public void onResourceUpdated(String uri, MobileResource r) {}
        });
        int before = backend.requests().size();
        sync.setOfflineMode(false);
        List<MobileResource> queued = offline(sync, "j9r"); // runs after the replay, on the same thread
        assertEquals(Arrays.asList("POST " + BackendServer.BATCH, "POST /mobile/custom/j9r/files"),
                backend.requests().subList(before, backend.requests().size()));
        // The refused create is still queued.
        assertEquals(1, queued.size());
        // The wait's result is not checked; the assertion below fails if no error code came.
        heard.await(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(500), refused);
        // Discards the refused create so it is not replayed by later tests.
        sync.discardOfflineUpdates(null);
        assertEquals(0, offline(sync, "j9r").size());
    }

    @Test
    public void replayAgainAfterAnEmptyReplay() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("j9e", "items", Item.class);
        // changeOffline replays and empties the queue.
        Item item = changeOffline(save(((Item) endpoint.createObject()).set("first", 1), true), "second");
        int before = backend.requests().size();
        // Going online a second time, with nothing queued, runs an empty replay.
        sync.setOfflineMode(false);
        // runs after the empty replay on the synchronizer's one thread
        item = save(item.set("online", 2), true);
        // With nothing queued, the online save goes straight to the backend as a single PUT, not
        // in a batch.
        assertEquals(Arrays.asList("PUT " + path(item)),
                backend.requests().subList(before, backend.requests().size()));
        // A later offline change is still queued and replayed after the empty replay.
        changeOffline(item, "third");
    }

    /** An offline answer comes at once, before the batch client waits: it must still return. */
    @Test
    public void batchAnsweredOfflineReturns() throws Exception {
        sync.setOfflineMode(true);
        final Request request = new Request(1, new URI(baseUrl + "/mobile/custom/j9o/items"),
                new HashMap<String, String>(), null, -1, null, false, 0L);
        // Runs the batch on its own thread, so a batch client that never returns shows as a
        // timeout of get below.
        FutureTask<List<Response>> batch = new FutureTask<>(new Callable<List<Response>>() {
            public List<Response> call() {
                return new BinaryBatchClient(baseUrl).handleBatchRequest(Collections.singletonList(request));
            }
        });
        new Thread(batch).start();
        // Offline, the batch gives null, and it must do so within 10 seconds.
        assertNull(batch.get(10, TimeUnit.SECONDS));
        sync.setOfflineMode(false);
    }

    @Test
    public void replayOnConnectivityBroadcast() throws Exception {
        final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the online step can restore the same network.
        final NetworkInfo active = cm.getActiveNetworkInfo();
        replay(sync, "j9b", new Runnable() {
            public void run() {
                // With no active network the status must turn to SyncOffline.
                shadowOf(cm).setActiveNetworkInfo(null);
                assertEquals(SyncNetworkStatus.SyncOffline, sync.getNetworkStatus());
            }
        }, new Runnable() {
            public void run() {
                shadowOf(cm).setActiveNetworkInfo(active);
                // Restoring the network alone does not start a replay; the broadcast tells the
                // registered receivers.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                // Runs the main looper's queued work, where the broadcast is delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
        });
    }

    @Test
    public void discardQueuedUpdates() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("j10", "items", Item.class);
        Item[] items = queueThree(endpoint, new Runnable() {
            public void run() { sync.setOfflineMode(true); }
        });
        // Null callback; discarding removes all three queued writes.
        sync.discardOfflineUpdates(null);
        assertEquals(0, offline(sync, "j10").size());
        Result<Item> cached = new Result<>();
        // The id is the last path segment, e.g. "/mobile/custom/j10/items/5" gives "5".
        String id = path(items[0]).substring(path(items[0]).lastIndexOf('/') + 1);
        // Cache-only fetch: the cached item is back to its online content, without the offline
        // change.
        endpoint.fetchObject(id).withPolicy(SyncPolicy.fetchFromCacheOnlyPolicy()).execute(cached);
        Item synced = cached.get();
        assertEquals("online0", synced.name());
        assertFalse(synced.hasOfflineUpdates());
        int before = backend.requests().size();
        // Going online replays nothing, since the queue was discarded.
        sync.setOfflineMode(false);
        save(synced.set("after", 1), true);
        // The only request is the new online save as a PUT.
        assertEquals(Arrays.asList("PUT " + path(items[0])), backend.requests().subList(before, backend.requests().size()));
    }

    /** JSON batch bodies: a bodiless sub-request threw, and the whole body, credentials too, went to the log. */
    @Test
    public void jsonBatchBodies() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic secret");
        Request get = new Request(1, new URI(baseUrl + "/mobile/custom/b/1"), headers, null, -1, null, false, 0L);
        OPCBatchRequest opc = new OPCBatchRequest(baseUrl, null);
        opc.addRequest(get);
        // A sub-request without a body still goes into the batch, with an empty body string.
        assertTrue(new String(ByteStreams.toByteArray(opc.getBody()), "UTF-8").contains("\"body\":\"\""));
        MCSBatchRequest mcs = new MCSBatchRequest(baseUrl, null);
        mcs.addRequest(get);
        // The batch body itself carries the Authorization header value.
        assertTrue(new String(ByteStreams.toByteArray(mcs.getBody()), "UTF-8").contains("secret"));
        // No log message under the "makeBody" tag may contain that header value.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("makeBody")) {
            assertFalse(item.msg, item.msg.contains("secret"));
        }
    }
}
