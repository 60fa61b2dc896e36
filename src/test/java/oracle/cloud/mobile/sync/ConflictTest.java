/*
 * Sets up items whose backend copy another writer has changed, then either saves them online or
 * replays an offline change. Each test checks what the conflict resolution policy leaves in the
 * item and on the backend. Separate api names keep each scenario's endpoint and resources apart.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileFile;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.json.JSONObject;
import org.junit.Test;

/** J11: a stale ETag gets 412; the conflict policies decide what wins. */
public class ConflictTest extends BackendTestBase {

    private static String stored(Item item) throws Exception {
        // Reads the backend's stored copy at the item's path and returns its name field.
        return new JSONObject(new String(backend.get(OfflineTest.path(item)).body, StandardCharsets.UTF_8)).getString("name");
    }

    /** Saves an item, then lets another client change it on the backend. */
    private Item staleItem(String api, int conflictPolicy) throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint(api, "items", Item.class);
        // The item is saved as mine first, so the backend overwrite below leaves the client's copy
        // behind the backend's.
        Item item = OfflineTest.save(((Item) endpoint.createObject()).set("mine", 1), true);
        backend.put(OfflineTest.path(item), "{\"name\":\"theirs\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        SyncPolicy policy = new SyncPolicy();
        policy.setConflictResolutionPolicy(conflictPolicy);
        item.setSyncPolicy(policy);
        return item;
    }

    @Test
    public void onlineWrites() throws Exception {
        // PRESERVE_CONFLICT keeps the local change and flags the conflict but leaves theirs on the
        // backend; the cache-only fetch then shows that the flag and the local name were stored in
        // the cache too.
        Item kept = OfflineTest.save(staleItem("j11", SyncPolicy.CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT).set("mine2", 2), true);
        assertTrue(kept.hasConflict());
        assertEquals("mine2", kept.name());
        assertEquals("theirs", stored(kept));
        Result<Item> cached = new Result<>();
        String path = OfflineTest.path(kept);
        sync.openMobileEndpoint("j11", "items", Item.class).fetchObject(path.substring(path.lastIndexOf('/') + 1))
                .withPolicy(SyncPolicy.fetchFromCacheOnlyPolicy()).execute(cached);
        assertTrue(cached.get().hasConflict());
        assertEquals("mine2", cached.get().name());

        // CLIENT_WINS pushes the local value through instead, so the backend ends with mine2 and
        // no conflict is flagged.
        Item forced = OfflineTest.save(staleItem("j11", SyncPolicy.CONFLICT_RESOLUTION_POLICY_CLIENT_WINS).set("mine2", 2), true);
        assertFalse(forced.hasConflict());
        assertEquals("mine2", stored(forced));
    }

    /** Changes a stale item offline and replays it; returns the resource the replay reported. */
    private MobileResource replayStale(String api, int conflictPolicy) throws Exception {
        Item item = staleItem(api, conflictPolicy);
        sync.setOfflineMode(true);
        OfflineTest.save(item.set("offline", 3), true);
        final CountDownLatch synced = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand the resource back, and the latch
        // await makes that write visible here.
        final MobileResource[] heard = new MobileResource[1];
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            public void onResourceUpdated(String uri, MobileResource r) {
                heard[0] = r;
                synced.countDown();
            }
        });
        // Leaving offline mode starts the replay of the queued save, which is reported through the
        // callback.
        sync.setOfflineMode(false);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        // Under both SERVER_WINS and PRESERVE_CONFLICT, the replay leaves theirs in place on the
        // backend.
        assertEquals("theirs", stored(item));
        return heard[0];
    }

    @Test
    public void replayedWrites() throws Exception {
        MobileResource server = replayStale("j11s", SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS);
        assertFalse(server.hasConflict());
        assertFalse(server.hasOfflineUpdates());
        // SERVER_WINS replaces the local copy with the backend's, clearing both the conflict and
        // the pending offline updates.
        assertEquals("theirs", ((Item) server).name());

        MobileResource preserved = replayStale("j11p", SyncPolicy.CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT);
        assertTrue(preserved.hasConflict());
    }

    /** SERVER_WINS in replay takes the backend's ETag with its copy, so the next save goes through. */
    @Test
    public void serverWinsReplayTakesTheETag() throws Exception {
        Item server = (Item) replayStale("j11e", SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS);
        assertEquals("later", stored(OfflineTest.save(server.set("later", 4), true)));

        // Repeats the check for a file: the backend overwrite makes its copy stale, the offline
        // save of 3 is replayed under SERVER_WINS, and saving 4 from the replayed file must then
        // reach the backend.
        MobileFile file = MobileFileTest.save(sync.openMobileEndpoint("j11e", "files", null).createFile(), new byte[] {1});
        backend.put(OfflineTest.path(file), new byte[] {2}, "application/octet-stream");
        SyncPolicy policy = new SyncPolicy();
        policy.setConflictResolutionPolicy(SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS);
        file.setSyncPolicy(policy);
        sync.setOfflineMode(true);
        MobileFileTest.save(file, new byte[] {3});
        MobileFile replayed = (MobileFile) OfflineTest.replayed(sync, 1).get(OfflineTest.path(file));
        MobileFileTest.save(replayed, new byte[] {4});
        assertArrayEquals(new byte[] {4}, backend.get(OfflineTest.path(file)).body);
    }
}
