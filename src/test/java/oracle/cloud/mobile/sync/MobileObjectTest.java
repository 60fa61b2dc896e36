/*
 * Runs Item objects through create, fetch, change and delete, checking each step against the JSON
 * the backend stored, which stored() reads back. It also checks that a body sent as a quoted JSON
 * string is unquoted with its escapes kept, and that fetching an unknown id ends in an error.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObject;

import org.json.JSONObject;
import org.junit.Test;

/** J3: custom-API objects through Synchronization against the backend stand-in. */
public class MobileObjectTest extends BackendTestBase {

    /**
     * Cuts baseUrl off the URI to get the backend path, then parses the stored body as UTF-8 JSON.
     */
    private static JSONObject stored(String uri) throws Exception {
        String path = uri.substring(baseUrl.length());
        return new JSONObject(new String(backend.get(path).body, StandardCharsets.UTF_8));
    }

    @Test
    public void createFetchChangeDelete() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "items", Item.class);
        Item item = (Item) endpoint.createObject();
        item.set("apple", 3);
        Result<Item> created = new Result<>();
        item.saveResource(created);
        Item saved = created.get();
        String uri = saved.getUri();
        assertEquals("apple", stored(uri).getString("name"));

        // The id is the last path segment of the URI the backend assigned.
        String id = uri.substring(uri.lastIndexOf('/') + 1);
        Result<Item> fetched = new Result<>();
        endpoint.fetchObject(id).fromService().execute(fetched);
        Item copy = fetched.get();
        assertEquals("apple", copy.name());
        assertEquals(uri, copy.getUri());

        copy.set("pear", 4);
        Result<Item> changed = new Result<>();
        copy.saveResource(changed);
        assertEquals("pear", changed.get().name());
        assertEquals("pear", stored(uri).getString("name"));

        Result<MobileObject> deleted = new Result<>();
        copy.deleteResource(deleted);
        deleted.get();
        assertNull(backend.get(uri.substring(baseUrl.length())));
    }

    /** An object the backend sends as a quoted JSON string keeps the escapes in its values, fetched and cached. */
    @Test
    public void quotedObjectKeepsItsEscapes() throws Exception {
        String name = "say \"hi\"\nC:\\tmp";
        // JSONObject.quote turns the object's text into a single JSON string literal, escaping its
        // quotes, newline and backslash once more.
        String quoted = JSONObject.quote(new JSONObject().put("name", name).put("price", 1).toString());
        backend.put("/mobile/custom/shop/quoted/q1", quoted.getBytes(StandardCharsets.UTF_8), "application/json");
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "quoted", Item.class);
        Result<Item> fetched = new Result<>();
        endpoint.fetchObject("q1").fromService().execute(fetched);
        assertEquals(name, fetched.get().name());
        Result<Item> cached = new Result<>();
        // The cache-only read must return the same string, so the cached form keeps the escapes
        // too.
        endpoint.fetchObject("q1").withPolicy(SyncPolicy.fetchFromCacheOnlyPolicy()).execute(cached);
        assertEquals(name, cached.get().name());
    }

    @Test
    public void fetchingAMissingIdIsAnError() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "stock", Item.class);
        Result<Item> created = new Result<>();
        ((Item) endpoint.createObject()).set("plum", 1).saveResource(created);
        created.get();
        Result<Item> missing = new Result<>();
        // One object is saved in the collection, but the id 77 was never created.
        endpoint.fetchObject("77").fromService().execute(missing);
        // get must throw; fail runs only if a resource came back, and it reports that resource.
        try {
            missing.get();
            fail("a missing id answered " + missing.resource);
        } catch (Exception expected) {
            // the library reports the backend's 404
        }
    }
}
