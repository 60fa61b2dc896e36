/*
 * Runs an app's use of the library end to end under Robolectric. It starts the in-memory backend,
 * builds a MobileBackend from a BaseConfig, and takes its Synchronization proxy. It then saves two
 * Items, fetches them sorted from the service, changes one and saves it again. Each asynchronous
 * call is made to wait through an Answer. The results are printed rather than asserted, so a run
 * fails only when something throws.
 */
package oracle.cloud.mobile.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.backend.BackendServer;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpointCallback;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObjectCollection;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app saves two objects of a custom API, fetches them sorted, changes one and
 * saves it again. Run it with: mvn -B test -Dtest=SyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    /** Waits for the answer of one call. */
    static class Answer implements MobileEndpointCallback {
        final CountDownLatch done = new CountDownLatch(1);
        MobileResource resource;

        @Override
        public void onComplete(Exception ex, MobileResource mobileResource) {
            // The exception is printed, not rethrown. resource may then be null, and a later
            // getUri call would throw.
            if (ex != null) {
                ex.printStackTrace();
            }
            resource = mobileResource;
            done.countDown();
        }

        MobileResource get() throws InterruptedException {
            // The result of await is ignored, so on a timeout get returns a null resource.
            done.await(20, TimeUnit.SECONDS);
            return resource;
        }
    }

    @Test
    public void run() throws Exception {
        BackendServer backend = new BackendServer();
        String url = backend.start();

        // The app's mobile backend, named as in its oracle_mobile_cloud_config.xml asset.
        Map<String, String> values = new HashMap<>();
        // The id is read back through the config's Parser.getString.
        values.put("mobileBackendId", "example-backend");
        BaseConfig config = new BaseConfig(url, "example-app", "TestBackend", "1.0", values);
        // Null authorization headers give an empty header map.
        MobileBackend mobileBackend = new MobileBackend(RuntimeEnvironment.getApplication(), config, null);
        // The proxy is created and attached to this backend, which makes it start its own config.
        Synchronization sync = mobileBackend.getServiceProxy(Synchronization.class);

        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "items", Item.class);
        // The cast holds because the endpoint was opened with Item.class.
        Item pear = (Item) endpoint.createObject();
        pear.set("pear", 4);
        Answer first = new Answer();
        pear.saveResource(first);
        System.out.println("saved:   " + first.get().getUri() + " " + pear.getJsonObject());
        Item apple = (Item) endpoint.createObject();
        apple.set("apple", 3);
        Answer second = new Answer();
        apple.saveResource(second);
        System.out.println("saved:   " + second.get().getUri() + " " + apple.getJsonObject());

        Answer fetched = new Answer();
        // Sorting by name from the service should list apple before pear.
        endpoint.fetchObjects().sortByAscending("name").fromService().execute(fetched);
        for (Object item : ((MobileObjectCollection) fetched.get()).getObjectsList()) {
            System.out.println("sorted:  " + ((Item) item).getJsonObject());
        }

        // Only the local object changes here. The save below sends the change to the backend.
        apple.set("apple", 5);
        Answer changed = new Answer();
        apple.saveResource(changed);
        changed.get();
        System.out.println("changed: " + apple.getJsonObject());
        System.out.println("backend: " + backend.requests());
        // This line is reached only if nothing above threw, so an earlier failure leaves the
        // server running.
        backend.stop();
    }
}
