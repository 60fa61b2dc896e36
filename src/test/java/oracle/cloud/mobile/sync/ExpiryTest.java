package oracle.cloud.mobile.sync;

import static oracle.cloud.mobile.sync.PinningTest.await;
import static oracle.cloud.mobile.sync.PinningTest.cachedName;
import static oracle.cloud.mobile.sync.PinningTest.changeOnBackend;
import static oracle.cloud.mobile.sync.PinningTest.save;
import static oracle.cloud.mobile.sync.SettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;

import org.junit.Test;

/** J15: expiry, eviction at start-up and the start-up refresh of expired items. */
public class ExpiryTest extends BackendTestBase {

    static Item fetch(MobileEndpoint endpoint, Item item, SyncPolicy policy) throws Exception {
        Result<Item> fetched = new Result<>();
        endpoint.fetchObject(item.getUri().substring(item.getUri().lastIndexOf('/') + 1)).withPolicy(policy).execute(fetched);
        return fetched.get();
    }

    static SyncPolicy policy(int fetch, int expiration, int expireAfter, int eviction) {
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
        SyncPolicy onMissOrExpiry = policy(103, 202, 1, 301);
        Item after = fetch(endpoint, save(endpoint, "after", 1), policy(101, 202, 1, 301));
        Item evicted = fetch(endpoint, save(endpoint, "evicted", 2), policy(101, 202, 1, 300));
        Item onRestart = fetch(endpoint, save(endpoint, "restart", 3), policy(101, 200, 0, 301));
        changeOnBackend(after, "after 2");
        changeOnBackend(onRestart, "restart 2");
        assertEquals("after", fetch(endpoint, after, onMissOrExpiry).name());
        Thread.sleep(1100); // EXPIRE_AFTER one second
        assertEquals("after 2", fetch(endpoint, after, onMissOrExpiry).name());
        changeOnBackend(after, "after 3");
        assertEquals("restart", fetch(endpoint, onRestart, onMissOrExpiry).name());

        Thread.sleep(1100);
        restart("REFRESH_EXPIRED_ITEM_ON_START_UP");
        await(endpoint, after, "after 3"); // the start-up refresh
        assertNull(fetch(endpoint, evicted, SyncPolicy.fetchFromCacheOnlyPolicy()));
        assertEquals("restart 2", fetch(endpoint, onRestart, onMissOrExpiry).name());
    }
}
