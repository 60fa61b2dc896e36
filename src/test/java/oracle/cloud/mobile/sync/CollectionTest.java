/*
 * Saves items through a MobileEndpoint and fetches the collection back from the service with a
 * local query and sort. Each test opens its own collection name because every test class shares
 * the backend and its data. The tests also check an item lacking a property, that fromService
 * affects only its own fetch, and that an item the backend drops is gone from the next fetch.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.mobileEndpoint.Comparison;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObjectCollection;

import org.junit.Test;

/** J4: collection fetch with a local query and sort. */
public class CollectionTest extends BackendTestBase {

    private static List<String> names(MobileObjectCollection collection) throws Exception {
        List<String> names = new ArrayList<>();
        // Every object is cast to Item, so a collection holding another type throws
        // ClassCastException here.
        for (Object object : collection.getObjectsList()) {
            names.add(((Item) object).name());
        }
        return names;
    }

    private static void save(MobileEndpoint endpoint, String name, int price) throws Exception {
        Result<Item> saved = new Result<>();
        ((Item) endpoint.createObject()).set(name, price).saveResource(saved);
        // Blocks until the save answers, so the items exist on the backend before any fetch.
        saved.get();
    }

    @Test
    public void queryAndSortTheFetchedCollection() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "fruit", Item.class);
        save(endpoint, "banana", 2);
        save(endpoint, "cherry", 9);
        save(endpoint, "apple", 5);

        Result<MobileObjectCollection> all = new Result<>();
        endpoint.fetchObjects().sortByAscending("name").fromService().execute(all);
        List<String> sorted = names(all.get());
        // Sorting by name gives apple, banana, cherry, so checking the two ends is enough.
        assertEquals(3, sorted.size());
        assertEquals("apple", sorted.get(0));
        assertEquals("cherry", sorted.get(2));

        Result<MobileObjectCollection> query = new Result<>();
        // The prices are banana 2, cherry 9 and apple 5; greater than 3 keeps cherry and apple,
        // and descending price puts cherry first.
        endpoint.fetchObjects().queryFor("price", Comparison.GreaterThan, 3)
                .sortByDescending("price").fromService().execute(query);
        List<String> expensive = names(query.get());
        assertEquals(2, expensive.size());
        assertEquals("cherry", expensive.get(0));
        assertEquals("apple", expensive.get(1));
    }

    /** An object without a declared property (price) lost its other properties from the local query. */
    @Test
    public void queryFindsAnObjectMissingAProperty() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "figs", Item.class);
        Item fig = (Item) endpoint.createObject();
        // Writing straight into the JSON object sets only name, so the saved item has no price
        // property.
        fig.getJsonObject().put("name", "fig");
        Result<Item> saved = new Result<>();
        fig.saveResource(saved);
        saved.get();
        Result<MobileObjectCollection> query = new Result<>();
        endpoint.fetchObjects().queryFor("name", Comparison.Equals, "fig").fromService().execute(query);
        assertEquals(Arrays.asList("fig"), names(query.get()));
    }

    /** fromService() changed the endpoint's shared read policy, so every later plain fetch went to the service. */
    @Test
    public void fromServiceLeavesLaterFetchesOnTheCache() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "nuts", Item.class);
        save(endpoint, "pecan", 1);
        // This goes through the static factory, so it reinitializes the process-wide synchronizer,
        // not only this test's sync.
        SynchronizerFactory.getSynchronizer().initialize(SettingsTest.settings("")); // no default policy
        Result<MobileObjectCollection> first = new Result<>();
        endpoint.fetchObjects().fromService().execute(first);
        // After this change a service fetch would see walnut, so reading pecan below shows the
        // plain fetch was served from the cache.
        PinningTest.changeOnBackend((Item) first.get().getObjectsList().get(0), "walnut");
        Result<MobileObjectCollection> plain = new Result<>();
        endpoint.fetchObjects().execute(plain);
        assertEquals("pecan", names(plain.get()).get(0));
    }

    @Test
    public void itemDroppedByTheBackendLeavesTheCollection() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "veg", Item.class);
        save(endpoint, "leek", 1);
        save(endpoint, "kale", 2);
        Result<MobileObjectCollection> first = new Result<>();
        endpoint.fetchObjects().fromService().execute(first);
        assertEquals(2, first.get().getObjectsList().size());

        // Takes the first listed item as leek; the later check that kale remains depends on that
        // order.
        String leek = ((Item) first.get().getObjectsList().get(0)).getUri();
        // Stripping baseUrl turns the full uri into the backend's path, so baseUrl +
        // /mobile/custom/shop/veg/3 becomes /mobile/custom/shop/veg/3.
        backend.remove(leek.substring(baseUrl.length()));
        Result<MobileObjectCollection> second = new Result<>();
        endpoint.fetchObjects().fromService().execute(second);
        assertEquals(1, second.get().getObjectsList().size());
        assertEquals("kale", names(second.get()).get(0));
    }
}
