/*
 * Checks cache maintenance through one Synchronization: hit and miss counters around cache-only
 * reads, evicting one resource, purging everything, and the error every call reports when the
 * app's config asset cannot be read. Further tests check that evicting a never-cached uri and
 * using an endpoint opened before a purge both work, and that evicting from inside a request
 * callback does not block.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J12: purge, evict one resource, hit and miss counts. */
public class CacheMaintenanceTest extends BackendTestBase {

    /**
     * Reads through the cache only, so a cached resource answers 200 and a missing one 404; the
     * tests below count each as a hit or a miss.
     */
    private RequestWithUriTest.Answer fromCache(String uri) throws Exception {
        SyncPolicy policy = new SyncPolicy();
        policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE);
        return RequestWithUriTest.request(sync, uri, RequestMethod.GET, policy, null, null);
    }

    private static String save(MobileEndpoint endpoint, String name) throws Exception {
        Result<Item> saved = new Result<>();
        ((Item) endpoint.createObject()).set(name, 1).saveResource(saved);
        // Returns the saved item's uri, which the cache reads use as their key.
        return saved.get().getUri();
    }

    @Test
    public void countsEvictAndPurge() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "cache", Item.class);
        String first = save(endpoint, "a");
        String second = save(endpoint, "b");
        // Baselines are taken after both saves, so only the reads below move the counters. With h
        // and m as the baselines: the hit on first gives h+1, the miss after evicting it gives
        // m+1, the hit on second gives h+2, and the miss after the purge gives m+2.
        int hits = sync.cacheHitCount();
        int misses = sync.cacheMissCount();

        assertEquals(200, fromCache(first).code);
        assertEquals(hits + 1, sync.cacheHitCount());

        sync.evictResource(first);
        assertEquals(404, fromCache(first).code);
        assertEquals(misses + 1, sync.cacheMissCount());
        assertEquals(200, fromCache(second).code);

        sync.purge();
        assertEquals(404, fromCache(second).code);
        assertEquals(hits + 2, sync.cacheHitCount());
        assertEquals(misses + 2, sync.cacheMissCount());
    }

    /** A config asset that cannot be read was hidden: counts of 0, an endpoint, then no error at all. */
    @Test
    public void unreadableConfigIsReportedAtEveryCall() throws Exception {
        Context noConfig = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                // System resources' assets are the framework's, not the app's, so the app's config
                // asset is not found through this context.
                return Resources.getSystem().getAssets();
            }
        };
        Synchronization broken = new MobileBackend(noConfig,
                new BaseConfig(baseUrl, "app-id", "TestBackend", "1.0", null), null).getServiceProxy(Synchronization.class);
        // Calls 2 and 3 both open an endpoint, which shows the error repeats rather than only the
        // first call failing. fail() throws AssertionError, which the IOException catch does not
        // take, so any call that returns normally fails the test.
        for (int call = 0; call < 4; call++) {
            try {
                if (call == 0) broken.cacheHitCount();
                if (call == 1) broken.cacheMissCount();
                if (call >= 2) broken.openMobileEndpoint("shop", "broken", Item.class);
                fail("call " + call);
            } catch (IOException expected) {
            }
        }
        sync.purge(); // the working Synchronization takes the platform back
    }

    /** Evicting a uri that was never cached threw; an endpoint opened before a purge lost its table. */
    @Test
    public void evictUncachedAndUseEndpointAfterPurge() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "purged", Item.class);
        // This uri was never saved or fetched, so evicting it must return without throwing.
        sync.evictResource(baseUrl + "/mobile/custom/shop/purged/404");
        sync.purge();
        String uri = save(endpoint, "after");
        Result<Item> fetched = new Result<>();
        // The id is the uri's last path segment, so a uri ending in /7 fetches id 7.
        endpoint.fetchObject(uri.substring(uri.lastIndexOf('/') + 1)).fromService().execute(fetched);
        assertEquals("after", fetched.get().name());
    }

    /** Evicting from a request's callback waited for itself on the synchronizer's thread. */
    @Test
    public void evictFromARequestCallback() throws Exception {
        String uri = save(sync.openMobileEndpoint("shop", "inside", Item.class), "c");
        final CountDownLatch evicted = new CountDownLatch(1);
        // The evict runs on the thread that delivers the callback; if it waited on that same
        // thread, the latch would never drop and the 20 second await would fail.
        sync.requestWithUri(uri, RequestMethod.GET, null, null, null, new SynchronizationCallback() {
            @Override
            public void onComplete(int statusCode, Map<String, String> headers, InputStream body) {
                try {
                    sync.evictResource(uri);
                    evicted.countDown();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(int errorCode, Map<String, String> headers, String errorMessage) {
            }
        });
        assertTrue(evicted.await(20, TimeUnit.SECONDS));
        RequestWithUriTest.Answer gone = fromCache(uri);
        assertEquals(gone.error, 404, gone.code);
    }
}
