/*
 * Builds SynchronizerSettings from XML assembled in code and checks that each setting is parsed
 * and takes effect. It checks the parsed getters and the matching of URLs to policy rules. It also
 * checks the effects of purge and lazy persistence after the shared synchronizer is reinitialized
 * with new settings, and it checks redirect rules in UrlPolicyHelper. Objects and files are saved
 * and fetched through the PinningTest and MobileFileTest helpers against the backend.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import oracle.cloud.mobile.sync.internal.UrlPolicyHelper;
import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;

import org.junit.Test;

/** J14: settings read from a config XML as the library reads the app's asset. */
public class SettingsTest extends BackendTestBase {

    /** Call after the Synchronization has started, so the XML is read as the app's asset is. */
    static SynchronizerSettings settings(String synchronization) throws Exception {
        // The fragment is placed inside <synchronization> of a backend named TestBackend. For
        // example, "<lazyPersistence>true</lazyPersistence>" gives a config whose mobileBackend
        // holds that single setting.
        String xml = "<config><mobileBackend><name>TestBackend</name><synchronization>" + synchronization
                + "</synchronization></mobileBackend></config>";
        return new SynchronizerSettings(baseUrl, "app-id", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds one <policy> element that pairs a path pattern with a fetch policy name.
     */
    static String policy(String path, String fetchPolicy) {
        return "<policy><path>" + path + "</path><fetchPolicy>" + fetchPolicy + "</fetchPolicy></policy>";
    }

    @Test
    public void everySettingTakesEffect() throws Exception {
        // The endpoint is opened first, so the Synchronization has started before settings reads
        // its XML, as that helper requires.
        MobileEndpoint endpoint = sync.openMobileEndpoint("cfg", "items", Item.class);
        SynchronizerSettings s = settings(
                "<periodicRefreshPolicy>PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP</periodicRefreshPolicy>"
                + "<periodicRefreshInterval>45</periodicRefreshInterval><maxStoreSize>200</maxStoreSize>"
                + "<maxCachedFileSize>1000</maxCachedFileSize><purgeOnStartUp>true</purgeOnStartUp>"
                + "<lazyPersistence>true</lazyPersistence><dbStorageFolderPath>/data/db</dbStorageFolderPath>"
                + "<fileStorageFolderPath>/data/files</fileStorageFolderPath>"
                + "<defaultPolicy><fetchPolicy>FETCH_FROM_CACHE</fetchPolicy></defaultPolicy><policies>"
                + policy("/mobile/custom/cfg/**", "FETCH_FROM_SERVICE") + policy("/mobile/custom/cfg/*/x", "FETCH_WITH_REFRESH")
                + policy("/mobile/custom/cfg/items/**", "FETCH_FROM_SERVICE_ON_CACHE_MISS") + "</policies>");
        assertEquals(2, s.getPeriodicRefreshPolicy());
        assertEquals(45, s.getPeriodicRefreshInterval());
        // maxStoreSize 200 comes back scaled to bytes: 200 * 1024 * 1024 = 209715200.
        // maxCachedFileSize 1000 comes back unscaled.
        assertEquals(200L * 1024 * 1024, s.getMaxCacheSize());
        assertEquals(1000L, s.getMaxCachedFileSize());
        assertTrue(s.getPurgeStorage() && s.isLazyPersistence());
        assertEquals("/data/db", s.getDbStorageFolderPath());
        assertEquals("/data/files", s.getFileStorageFolderPath());
        assertEquals(100, s.getSyncPolicyForUrl(baseUrl + "/mobile/custom/other/1").getFetchPolicy());
        assertEquals(101, s.getSyncPolicyForUrl(baseUrl + "/mobile/custom/cfg/a/b").getFetchPolicy());
        assertEquals(106, s.getSyncPolicyForUrl(baseUrl + "/mobile/custom/cfg/a/x").getFetchPolicy());
        assertEquals(104, s.getSyncPolicyForUrl(baseUrl + "/mobile/custom/cfg/items/1").getFetchPolicy());

        // purgeOnStartUp empties the cache when the synchronizer starts with these settings.
        Item item = PinningTest.fetch(endpoint, PinningTest.save(endpoint, "fig", 1));
        // These settings hold only purgeOnStartUp. Initializing the shared synchronizer with them
        // is what triggers the purge.
        SynchronizerSettings purge = settings("<purgeOnStartUp>true</purgeOnStartUp>");
        SynchronizerFactory.getSynchronizer().initialize(purge);
        Result<Item> cached = new Result<>();
        // The id is the last path segment, for example "3" from ".../cfg/items/3".
        String id = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
        // A cache-only policy never consults the server, so a null result shows the cache lost the
        // item.
        endpoint.fetchObject(id).withPolicy(SyncPolicy.fetchFromCacheOnlyPolicy()).execute(cached);
        assertNull(cached.get()); // a cache miss
    }

    /** Lazy persistence only queues the store write: a fetch still answers the service's copy. */
    @Test
    public void lazyPersistenceAnswersTheFetchedCopy() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("cfg", "lazy", Item.class);
        SynchronizerFactory.getSynchronizer().initialize(settings("<lazyPersistence>true</lazyPersistence>"));
        Item item = PinningTest.fetch(endpoint, PinningTest.save(endpoint, "Clover", 1));
        // The backend's copy now differs from the copy fetched just before, so the next fetch
        // shows whether the service's copy is answered.
        PinningTest.changeOnBackend(item, "Clover 2");
        assertEquals("Clover 2", PinningTest.fetch(endpoint, item).name());
        PinningTest.await(endpoint, item, "Clover 2"); // the queued write reaches the cache

        // The endpoint has no object class because it is used only for files.
        MobileEndpoint files = sync.openMobileEndpoint("cfg", "lazyfiles", null);
        String uri = MobileFileTest.save(files.createFile(), new byte[] {1}).getUri();
        // The backend's file bytes change from {1} to {2}, and the fetch must return the new
        // bytes.
        backend.put(uri.substring(baseUrl.length()), new byte[] {2}, "application/octet-stream");
        assertArrayEquals(new byte[] {2}, MobileFileTest.read(MobileFileTest.fetch(files, uri).openDataStream()));
    }

    /** A rule for another host with a longer base is passed over; a rule added as a string applies. */
    @Test
    public void redirectRulesOfBothForms() throws Exception {
        UrlPolicyHelper helper = new UrlPolicyHelper(baseUrl);
        // This rule targets another host, so it is passed over even though its base path is
        // longer.
        helper.addRedirectRule(new URL("http://other.example.com/a/long/base/path"), "/x");
        helper.addRedirectRule("http://127.0.0.1:1", "/sync");
        assertEquals("http://127.0.0.1:9/sync/a",
                helper.getRedirectedUrl(new URL("http://127.0.0.1:1/a"), "http://127.0.0.1:9").toString());
    }
}
