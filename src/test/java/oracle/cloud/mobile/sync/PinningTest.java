/*
 * Tests pinning: pinning and unpinning objects, files and collections, keeping pins when a fetch
 * from the service rewrites the cached copy, reloading after the backend copy changes, and the
 * refresh of pinned items by synchronizePinnedResource. Other test classes reuse its static
 * helpers. save creates an item, fetch reads it from the service, changeOnBackend edits the
 * backend copy directly so the cache becomes stale, cachedName reads only from the cache, and
 * await polls the cache until a refresh on the library's threads lands.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileFile;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObjectCollection;
import oracle.cloud.mobile.sync.mobileEndpoint.PinPriority;

import org.json.JSONObject;
import org.junit.Test;

/** J6 (pin, unpin, reload, state queries) and J7 (refresh of pinned resources). */
public class PinningTest extends BackendTestBase {

    /**
     * Creates an item with the given name and price and waits for the saved item.
     */
    static Item save(MobileEndpoint endpoint, String name, int price) throws Exception {
        Result<Item> saved = new Result<>();
        ((Item) endpoint.createObject()).set(name, price).saveResource(saved);
        return saved.get();
    }

    static Item fetch(MobileEndpoint endpoint, Item item) throws Exception {
        String uri = item.getUri();
        Result<Item> fetched = new Result<>();
        // The object id is the uri's last segment, e.g. ".../items/42" gives "42"; fromService
        // makes the fetch go to the backend.
        endpoint.fetchObject(uri.substring(uri.lastIndexOf('/') + 1)).fromService().execute(fetched);
        return fetched.get();
    }

    /** Changes the stored copy behind the library's back. */
    static void changeOnBackend(Item item, String name) throws Exception {
        String path = item.getUri().substring(baseUrl.length());
        // Reads the stored JSON, replaces its name and writes it back under the same path with the
        // same content type.
        JSONObject json = new JSONObject(new String(backend.get(path).body, StandardCharsets.UTF_8));
        backend.put(path, json.put("name", name).toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static String cachedName(MobileEndpoint endpoint, Item item) throws Exception {
        String uri = item.getUri();
        Result<Item> cached = new Result<>();
        // Cache-only, so the name is the cached one even when the backend holds a newer one.
        endpoint.fetchObject(uri.substring(uri.lastIndexOf('/') + 1))
                .withPolicy(SyncPolicy.fetchFromCacheOnlyPolicy()).execute(cached);
        return cached.get().name();
    }

    @Test
    public void pinReloadAndStateQueries() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("pins", "j6", Item.class);
        // Fetched from the service, so the item has a last sync time and no offline updates.
        Item item = fetch(endpoint, save(endpoint, "fig", 1));
        assertFalse(item.isPinned());
        assertNotNull(item.getLastSyncTime());
        assertFalse(item.hasOfflineUpdates());
        assertFalse(item.hasConflict());

        item.pinResource(PinPriority.High);
        assertTrue(item.isPinned());
        // A fresh fetch from the service still reports the pin.
        assertTrue(fetch(endpoint, item).isPinned());

        changeOnBackend(item, "date");
        Result<Item> reloaded = new Result<>();
        item.reloadResource(false, true, reloaded);
        // The reload picks up the name changed on the backend.
        assertEquals("date", reloaded.get().name());
        Result<Item> local = new Result<>();
        item.reloadResource(local);
        assertEquals("date", local.get().name());

        item.unPinResource();
        assertFalse(item.isPinned());
        // After unpinning, a fetch from the service no longer reports a pin.
        assertFalse(fetch(endpoint, item).isPinned());
    }

    /** A fetch from the service keeps the pin of the file, collection and members it rewrites. */
    @Test
    public void fetchesKeepThePinsOfFilesAndCollections() throws Exception {
        MobileEndpoint files = sync.openMobileEndpoint("pins", "files", null);
        // The file is saved, then fetched so the pinned copy is the cached one.
        MobileFile file = MobileFileTest.fetch(files, MobileFileTest.save(files.createFile(), new byte[] {1}).getUri());
        file.pinResource(PinPriority.Normal);
        assertTrue(MobileFileTest.fetch(files, file.getUri()).isPinned());

        MobileEndpoint endpoint = sync.openMobileEndpoint("pins", "basket", Item.class);
        fetch(endpoint, save(endpoint, "pear", 1)).pinResource(PinPriority.High);
        Result<MobileObjectCollection> first = new Result<>();
        endpoint.fetchObjects().fromService().execute(first);
        // The collection is pinned after its member was pinned; the second fetch must keep both
        // pins.
        first.get().pinResource(PinPriority.High);
        Result<MobileObjectCollection> again = new Result<>();
        endpoint.fetchObjects().fromService().execute(again);
        assertTrue(again.get().isPinned());
        assertTrue(((Item) again.get().getObjectsList().get(0)).isPinned());
    }

    @Test
    public void pinnedResourcesAreRefreshedEachTime() throws Exception {
        DeviceStateTest.freshMonitor(sync, "pins"); // Unrestricted, for the background round
        MobileEndpoint endpoint = sync.openMobileEndpoint("pins", "j7", Item.class);
        Item high = fetch(endpoint, save(endpoint, "plum", 1));
        Item normal = fetch(endpoint, save(endpoint, "kiwi", 2));
        high.pinResource(PinPriority.High);
        normal.pinResource(PinPriority.Normal);
        // Two rounds, each changing both backend copies and then waiting for both names in the
        // cache; the second round passes true to synchronizePinnedResource.
        for (String round : new String[] {"one", "two"}) {
            changeOnBackend(high, "plum " + round);
            changeOnBackend(normal, "kiwi " + round);
            sync.synchronizePinnedResource(round.equals("two"));
            await(endpoint, high, "plum " + round);
            await(endpoint, normal, "kiwi " + round);
        }
    }

    /** The refresh answers on the library's threads: poll the cache, bounded. */
    static void await(MobileEndpoint endpoint, Item item, String name) throws Exception {
        // A 20-second deadline keeps a missing refresh from hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (!name.equals(cachedName(endpoint, item)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Asserted once more after the loop, so a timeout fails with the expected and cached
        // names.
        assertEquals(name, cachedName(endpoint, item));
    }
}
