/*
 * Gives all test classes one shared backend server, started lazily by the first test, and gives
 * each test a new Synchronization built from the server's URL, fixed app settings and a fixed
 * Basic Authorization header. Result turns one asynchronous endpoint callback into a blocking get
 * that returns the resource or rethrows the error.
 */
package oracle.cloud.mobile.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.backend.BackendServer;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpointCallback;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in once for all test classes (the library's singletons, which keep the
 * backend's URL, live on in the shared sandbox) and makes a Synchronization for it as an app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected static BackendServer backend;
    protected static String baseUrl;
    protected Synchronization sync;

    @Before
    public void startBackend() throws Exception {
        // The static fields outlive each test instance, so only the first test to run starts a
        // server and later tests reuse its URL.
        if (backend == null) {
            backend = new BackendServer();
            baseUrl = backend.start();
        }
        sync = newSynchronization();
    }

    protected static Synchronization newSynchronization() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("mobileBackendId", "backend-id");
        Map<String, String> auth = new HashMap<>();
        auth.put("Authorization", "Basic dXNlcjpwYXNz");
        BaseConfig config = new BaseConfig(baseUrl, "app-id", "TestBackend", "1.0", values);
        return new MobileBackend(RuntimeEnvironment.getApplication(), config, auth)
                .getServiceProxy(Synchronization.class);
    }

    /** Collects the one answer of an endpoint call. */
    protected static class Result<T extends MobileResource> implements MobileEndpointCallback {
        /**
         * The latch is counted down once in onComplete, and awaiting it in get makes the fields
         * written on the callback's thread visible to the waiting test.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        Exception error;
        T resource;

        @SuppressWarnings("unchecked")
        @Override
        public void onComplete(Exception exception, MobileResource mobileResource) {
            error = exception;
            // The cast is unchecked because of erasure, so a resource of the wrong type fails only
            // where the caller uses it as T.
            resource = (T) mobileResource;
            done.countDown();
        }

        T get() throws Exception {
            // Waits at most 20 seconds, so a callback that never comes fails the test instead of
            // hanging it.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("no answer");
            }
            if (error != null) {
                throw error;
            }
            return resource;
        }
    }
}
