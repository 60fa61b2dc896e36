/*
 * Exercises cache expiry and eviction. Items are fetched under SyncPolicy values built by
 * policy(), changed on the backend, and read again to see whether the cache or the service
 * answered. restart() initializes the synchronizer again with a periodicRefreshPolicy from
 * SettingsTest.settings, and that start runs the start-up refresh and eviction. refreshRound()
 * advances the looper clock so the refresh timer fires, then waits on the worker's scheduler.
 * Expiry runs in real time, so the tests sleep past one second.
 */
package oracle.cloud.mobile.sync;

import static oracle.cloud.mobile.sync.PinningTest.await;
import static oracle.cloud.mobile.sync.PinningTest.cachedName;
import static oracle.cloud.mobile.sync.PinningTest.changeOnBackend;
import static oracle.cloud.mobile.sync.PinningTest.save;
import static oracle.cloud.mobile.sync.SettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileFile;

import org.junit.Test;

/** J15: expiry, eviction at start-up, the start-up and periodic refresh, background refresh (105/106). */
public class ExpiryTest extends BackendTestBase {

    static Item fetch(MobileEndpoint endpoint, Item item, SyncPolicy policy) throws Exception {
        Result<Item> fetched = new Result<>();
        // The id is the last segment of the item's URI; Result.get blocks until the callback
        // delivers the fetched item.
        endpoint.fetchObject(item.getUri().substring(item.getUri().lastIndexOf('/') + 1)).withPolicy(policy).execute(fetched);
        return fetched.get();
    }

    static SyncPolicy policy(int fetch, int expiration, int expireAfter, int eviction) {
        // The first four arguments vary by test, while the last two are the same for every policy
        // built here.
        return new SyncPolicy(fetch, expiration, expireAfter, eviction, 401, 501);
    }

    static void restart(String refreshPolicy) throws Exception {
        SynchronizerFactory.getSynchronizer().initialize(settings(
                "<periodicRefreshPolicy>" + refreshPolicy + "</periodicRefreshPolicy>"));
    }

    @Test
    public void expireEvictAndRefreshAtStartUp() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("expiry", "items", Item.class);
        restart("REFRESH_EXPIRED_ITEM_ON_START_UP");
        // This is the policy for reading again; the asserts below show it answers from the cache
        // until the item expires, then from the service.
        SyncPolicy onMissOrExpiry = policy(103, 202, 1, 301);
        // The three items differ only in their stored policies: 'evicted' changes the last
        // argument to 300 and is the one gone after restart, while 'restart' uses 200 with
        // expireAfter 0.
        Item after = fetch(endpoint, save(endpoint, "after", 1), policy(101, 202, 1, 301));
        Item evicted = fetch(endpoint, save(endpoint, "evicted", 2), policy(101, 202, 1, 300));
        Item onRestart = fetch(endpoint, save(endpoint, "restart", 3), policy(101, 200, 0, 301));
        changeOnBackend(after, "after 2");
        changeOnBackend(onRestart, "restart 2");
        // Still within the one second, so the cached 'after' answers.
        assertEquals("after", fetch(endpoint, after, onMissOrExpiry).name());
        Thread.sleep(1100); // EXPIRE_AFTER one second
        assertEquals("after 2", fetch(endpoint, after, onMissOrExpiry).name());
        changeOnBackend(after, "after 3");
        // Although its expireAfter is 0, the cached 'restart' still answers before the restart.
        assertEquals("restart", fetch(endpoint, onRestart, onMissOrExpiry).name());

        Thread.sleep(1100);
        // 'after' has expired again, so the start-up refresh fetches 'after 3', and 'restart' is
        // read as 'restart 2' only now.
        restart("REFRESH_EXPIRED_ITEM_ON_START_UP");
        await(endpoint, after, "after 3"); // the start-up refresh
        // A cache-only fetch answers null because the evicted item is gone from the cache.
        assertNull(fetch(endpoint, evicted, SyncPolicy.fetchFromCacheOnlyPolicy()));
        assertEquals("restart 2", fetch(endpoint, onRestart, onMissOrExpiry).name());
    }

    /** Lets the refresh timer fire, then waits until the refresh it queued has run. */
    static void refreshRound() throws Exception {
        // Advances the main looper clock by 60 seconds, the interval the periodic test configures,
        // so the timer fires and queues its refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        final CountDownLatch done = new CountDownLatch(1);
        // A marker task is queued on the worker's scheduler behind the refresh, and the wait for
        // it is capped at 20 seconds.
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void periodicRefreshKeepsRunningAfterAnOfflineRound() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("expiry", "periodic", Item.class);
        SynchronizerFactory.getSynchronizer().initialize(settings("<periodicRefreshPolicy>PERIODICALLY_REFRESH_EXPIRED_ITEMS"
                + "</periodicRefreshPolicy><periodicRefreshInterval>60</periodicRefreshInterval>"));
        SyncPolicy expired = policy(101, 202, 0, 301); // expires at once
        Item item = fetch(endpoint, save(endpoint, "v1", 1), expired);
        changeOnBackend(item, "v2");
        refreshRound();
        await(endpoint, item, "v2");

        sync.setOfflineMode(true);
        changeOnBackend(item, "v3");
        refreshRound(); // skipped while offline
        // Back online, the next round must still fire and fetch v3; if the offline round had
        // stopped the timer, await would not see it.
        sync.setOfflineMode(false);
        refreshRound();
        await(endpoint, item, "v3");
        // Stops the Platform refresh timer that the periodic policy started.
        Platform.getInstance().stopRefreshTimer();
    }

    /** 105 and 106 answer from the cache and refresh in the background under the request's policies. */
    @Test
    public void backgroundRefreshKeepsTheExpiry() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("expiry", "background", Item.class);
        // Each pass saves a new item, with the fetch-policy code as its price, and first caches v1
        // under a plain policy.
        for (int fetchPolicy : new int[] {105, 106}) {
            Item item = fetch(endpoint, save(endpoint, "v1", fetchPolicy), policy(101, 202, 0, 301));
            changeOnBackend(item, "v2");
            assertEquals("v1", fetch(endpoint, item, policy(fetchPolicy, 202, 0, 301)).name());
            // Waits for the background refresh to store v2.
            await(endpoint, item, "v2");
            // A 103 read must reach the service and see v3, which holds only if the refreshed copy
            // still expires at once under expireAfter 0.
            changeOnBackend(item, "v3");
            assertEquals("v3", fetch(endpoint, item, policy(103, 202, 0, 301)).name()); // still expired
        }
    }

    /** Start-up eviction deletes an evicted file from the disk; the factory's policy fetches from the service and evicts at restart. */
    @Test
    public void startUpEviction() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("expiry", "evict", Item.class);
        Result<MobileFile> saved = new Result<>();
        // A two-byte file is saved; fetching it under a policy ending in 300 gives the cached copy
        // on disk that must be deleted at restart.
        endpoint.createFile().saveResource(new ByteArrayInputStream(new byte[] {1, 2}), "application/octet-stream", saved);
        String uri = saved.get().getUri();
        Result<MobileFile> fetched = new Result<>();
        endpoint.fetchFile(uri.substring(uri.lastIndexOf('/') + 1)).withPolicy(policy(101, 202, 0, 300)).execute(fetched);
        File cached = new File(((FilePersistenceState) fetched.get().getSyncResource().getPersistenceState()).getFilePath());
        assertTrue(cached.exists());
        // An object is put straight into the backend under the evict endpoint, so fetchObject can
        // find it by the id 'other'.
        backend.put("/mobile/custom/expiry/evict/other", "{\"name\":\"other\"}".getBytes(), "application/json");
        Result<Item> other = new Result<>();
        endpoint.fetchObject("other").withPolicy(SyncPolicy.fetchFromServiceEvictOnExpiryAtStartupPolicy()).execute(other);
        Item item = other.get();
        changeOnBackend(item, "newer"); // the factory's policy fetches from the service
        // A read under the factory policy goes to the service and sees 'newer' rather than the
        // cached name.
        assertEquals("newer", fetch(endpoint, item, SyncPolicy.fetchFromServiceEvictOnExpiryAtStartupPolicy()).name());

        // REFRESH_NONE asks for no start-up refresh, and the asserts below check the eviction of
        // both the file and the object.
        restart("REFRESH_NONE");
        assertFalse(cached.exists());
        assertNull(fetch(endpoint, item, SyncPolicy.fetchFromCacheOnlyPolicy())); // evicted at the first restart
    }
}
