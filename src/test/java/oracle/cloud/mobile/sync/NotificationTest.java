/*
 * Checks how the synchronizer reports cache changes to three listeners: the resource-updated
 * callback given to cachedResourceChanged, a ResourceObserver registered on the Synchronizer, and
 * the SyncCacheLifeCycleListener set on the synchronizer's settings. Every callback turns what it
 * hears into a short string and adds it to one shared queue. Each test then takes events one at a
 * time with next() and asserts their exact order. Listeners are registered before the action under
 * test and removed afterwards where the test does so. The two refresh tests initialize the
 * synchronizer with a refresh policy and wait for the listener's events from a refresh round.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.maf.ResourceObserver;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObject;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObjectCollection;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.junit.Test;

/** J13: the resource-changed callback, resource observers and the cache life-cycle listener. */
public class NotificationTest extends BackendTestBase {

    /**
     * Unbounded and thread-safe, so callbacks can add events from whatever thread the library
     * answers on while the test thread blocks on poll.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws Exception {
        // Waits at most 20 seconds for the next event; a timeout gives "nothing" rather than null,
        // so an assertEquals fails with a readable message and the periodic test can stop its
        // loop.
        String event = events.poll(20, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    /**
     * Records only refreshed resources and finished refresh rounds; three tests share this one
     * listener through the settings.
     */
    private final SyncCacheLifeCycleListener listener = new SyncCacheLifeCycleListener() {
        @Override
        public void onResourceRefreshed(SyncResource resource) {
            events.add("refreshed " + resource.getUri());
        }

        @Override
        public void onCacheRefreshCompleted() {
            events.add("refresh completed");
        }
    };

    @Test
    public void changedObserverAndListener() throws Exception {
        // A collection name of its own keeps this test's resources apart from those of other tests
        // on the same backend.
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "noted", Item.class);
        // A delete hands over a null resource, which reads as "changed null"; any exception from
        // the cast or name() becomes an event, so it fails the next assertion instead of being
        // lost on a library thread.
        sync.cachedResourceChanged(new SyncResourceUpdatedCallback() {
            @Override
            public void onResourceUpdated(String uri, MobileResource changed) {
                try {
                    events.add("changed " + (changed == null ? null : ((Item) changed).name()));
                } catch (Exception e) {
                    events.add(e.toString());
                }
            }
        });
        Synchronizer synchronizer = SynchronizerFactory.getSynchronizer();
        // onUpdate records a null resource as "update of nothing", so a cache miss reported as an
        // update would show up out of order.
        ResourceObserver observer = new ResourceObserver() {
            @Override
            public void onCreate(SyncResource resource) {
                events.add("create " + resource.getUri());
            }

            @Override
            public void onUpdate(SyncResource resource) {
                events.add(resource == null ? "update of nothing" : "update " + resource.getUri());
            }

            @Override
            public void onDelete(String uri) {
                events.add("delete " + uri);
            }
        };
        synchronizer.registerResourceObserver(observer);
        // Set on the synchronizer's current settings and not removed at the end of this test.
        synchronizer.getSettings().setSynchronizerCallback(listener);
        // The finally block takes the observer and callback down even when an assertion fails.
        try {
            createChangeDelete(endpoint);
        } finally {
            synchronizer.unregisterResourceObserver(observer);
            sync.cachedResourceChanged(null);
        }
    }

    /**
     * Expected order: a create gives the observer's create, then the listener's refresh; an update
     * gives the callback, the observer's update and a refresh; a delete gives the callback with
     * null and the observer's delete.
     */
    private void createChangeDelete(MobileEndpoint endpoint) throws Exception {
        Result<Item> created = new Result<>();
        ((Item) endpoint.createObject()).set("a", 1).saveResource(created);
        Item item = created.get();
        String uri = item.getUri();
        // A create brings no "changed" event; the first event must be the observer's.
        assertEquals("create " + uri, next());
        assertEquals("refreshed " + uri, next());

        Result<Item> changed = new Result<>();
        item.set("b", 2).saveResource(changed);
        changed.get();
        // The first argument of set becomes name(), so after set("b", 2) the callback reports
        // "changed b".
        assertEquals("changed b", next());
        assertEquals("update " + uri, next());
        assertEquals("refreshed " + uri, next());

        Result<MobileObject> deleted = new Result<>();
        item.deleteResource(deleted);
        deleted.get();
        // The resource handed over for a delete is null.
        assertEquals("changed null", next());
        assertEquals("delete " + uri, next());

        // A cache miss is no update: the next event is the next create.
        SyncPolicy fromCache = new SyncPolicy();
        // Cache-only policy, so the GET does not reach the backend and the deleted uri answers
        // 404.
        fromCache.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE);
        assertEquals(404, RequestWithUriTest.request(sync, uri, RequestMethod.GET, fromCache, null, null).code);
        Result<Item> again = new Result<>();
        ((Item) endpoint.createObject()).set("c", 3).saveResource(again);
        // If the 404 above had been reported as an update, "update of nothing" would be queued
        // ahead of this create and the assertion would fail.
        assertEquals("create " + again.get().getUri(), next());
    }

    /** A changed collection was handed over holding raw SyncResources instead of the app's objects. */
    @Test
    public void changedCollectionHoldsTheAppsObjects() throws Exception {
        // The item is saved and the collection fetched once before the callback is set, so the
        // callback only hears the second fetch.
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "listed", Item.class);
        Item item = PinningTest.save(endpoint, "a", 1);
        Result<MobileObjectCollection> first = new Result<>();
        endpoint.fetchObjects().fromService().execute(first);
        first.get();
        sync.cachedResourceChanged(new SyncResourceUpdatedCallback() {
            @Override
            public void onResourceUpdated(String uri, MobileResource changed) {
                try {
                    // Casts the changed resource to a collection and its first member to Item; a
                    // raw member fails the cast and is recorded through the catch below.
                    events.add("changed " + ((Item) ((MobileObjectCollection) changed).getObjectsList().get(0)).name());
                } catch (Exception e) {
                    events.add(e.toString());
                }
            }
        });
        // Only the backend copy changes, so the second fetch from the service gets a collection
        // that differs from the cached one.
        PinningTest.changeOnBackend(item, "b");
        Result<MobileObjectCollection> second = new Result<>();
        endpoint.fetchObjects().fromService().execute(second);
        second.get();
        assertEquals("changed b", next());
        // Not in a finally block: a failed assertion above leaves the callback set.
        sync.cachedResourceChanged(null);
    }

    /** Building the changed resource failed for a one-segment collection uri and failed the GET. */
    @Test
    public void changeNoticeDoesNotFailTheRequest() throws Exception {
        // Puts a resource straight into the backend under a collection uri with a single segment
        // below /mobile/custom.
        backend.put("/mobile/custom/solo/1", "{\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        // The empty callback matters only by being set: it makes the library build the changed
        // resource for each GET.
        sync.cachedResourceChanged(new SyncResourceUpdatedCallback() {
            @Override
            public void onResourceUpdated(String uri, MobileResource changed) {
            }
        });
        // Two GETs, the first filling the cache and the second going over the cached copy; each
        // must answer 200, with the request's error as the failure message.
        for (int i = 0; i < 2; i++) {
            RequestWithUriTest.Answer answer = RequestWithUriTest.request(sync,
                    baseUrl + "/mobile/custom/solo", RequestMethod.GET, null, null, null);
            assertEquals(answer.error, 200, answer.code);
        }
    }

    /** The start-up refresh was handed null instead of the settings' listener. */
    @Test
    public void startUpRefreshTellsTheListener() throws Exception {
        sync.openMobileEndpoint("shop", "startup", Item.class);
        // Minimal configuration: a backend name and the start-up refresh policy.
        String xml = "<config><mobileBackend><name>TestBackend</name><synchronization>"
                + "<periodicRefreshPolicy>PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP</periodicRefreshPolicy>"
                + "</synchronization></mobileBackend></config>";
        SynchronizerSettings settings = new SynchronizerSettings(baseUrl, "app-id",
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Confirms the XML string maps to the policy constant before the test relies on it.
        assertEquals(SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP,
                settings.getPeriodicRefreshPolicy());
        settings.setSynchronizerCallback(listener);
        SynchronizerFactory.getSynchronizer().initialize(settings);
        assertEquals("refresh completed", next());
    }

    /** The timer kept the listener read at start-up, and its rounds told of no refreshed resource. */
    @Test
    public void periodicRefreshTellsTheListenerSetLater() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "periodic", Item.class);
        // A periodic refresh policy with an interval of 60, built through the settings helper.
        SynchronizerFactory.getSynchronizer().initialize(SettingsTest.settings("<periodicRefreshPolicy>PERIODICALLY_REFRESH_EXPIRED_ITEMS"
                + "</periodicRefreshPolicy><periodicRefreshInterval>60</periodicRefreshInterval>"));
        // The listener is set only after initialize, so a refresh round finds it only if it reads
        // the settings' callback when the round runs.
        SynchronizerFactory.getSynchronizer().getSettings().setSynchronizerCallback(listener);
        Item item = ExpiryTest.fetch(endpoint, PinningTest.save(endpoint, "v1", 1), ExpiryTest.policy(101, 202, 0, 301));
        assertEquals("refreshed " + item.getUri(), next()); // the save
        // Both the save and the fetch report a refresh before the refresh round is started.
        assertEquals("refreshed " + item.getUri(), next()); // the fetch, which expires at once
        ExpiryTest.refreshRound();
        List<String> heard = new ArrayList<>();
        // Round events may come in any order and with others in between, so events are collected
        // until both the completion and this item's refresh are seen; a timeout yields "nothing"
        // and fails.
        while (!heard.contains("refresh completed") || !heard.contains("refreshed " + item.getUri())) {
            String event = next();
            assertNotEquals("nothing", event);
            heard.add(event);
        }
        // Stops the refresh timer so it keeps no rounds going after this test; it is skipped when
        // an assertion fails.
        Platform.getInstance().stopRefreshTimer();
    }
}
