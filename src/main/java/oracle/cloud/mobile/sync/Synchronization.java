package oracle.cloud.mobile.sync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.SynchronizerRequestCallback;
import oracle.cloud.mobile.sync.internal.SynchronizerWorker;
import oracle.cloud.mobile.sync.internal.concrete.MCSHeaderHandler;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.net.HttpConnection;
import oracle.cloud.mobile.sync.net.SyncHttpConnection;
import oracle.cloud.mobile.utils.ModuleList;

/**
 * This class holds the main components of Oracle Mobile Sync offering (Offine storage on device; Auto synchronizatioin) on Android platform</br>
 * </br>
 * It provides an interface for making REST calls and regulating caching and synchronization characteristics via provided policie. After the Synchronization object sets up the communication
 * between your application and local storage module, it then acts as the director for the local storage module, allowing application to initiate communication
 * for its offline data needs.
 *
 */
public final class Synchronization extends ServiceProxy {
  private SynchronizationConfig mConfig;
  private static final String TAG = Synchronization.class.getSimpleName();

  private Synchronizer synchronizer;

  private Context context;

  /**
   * Excutes a HTTP request
   * <p>
   * This API takes input request parameters, invokes background network access to a provided Uri; until there is a response from the request. The response contents are returned by invoking the
   * <b> onComplete </b> method of the provided {@link SynchronizationCallback} instance.
   * </p>
   *
   * @param uri            mandatory value indicating the URI request
   * @param method         HTTP request method. Supported Methods are listed in the enum {@link RequestMethod}. If null, GET is used.
   * @param policy         optional SyncPolicy instance. If null, application configured policy would be used based on input uri match. If none is found or configured, system defaults are used.
   * @param requestHeaders optional Key-Value pair as a {@link Map} to be added to request headers.
   * @param body           optional byte array to be set as the body for the HTTP request
   * @param callback       optional {@link SynchronizationCallback} that implements <b> onComplete </b> method. This will be invoked when the response from the service Uri is ready.
   * @throws Exception if the request method is PATCH or unknown
   */
  public void requestWithUri(String uri,
                             RequestMethod method,
                             SyncPolicy policy,
                             Map<String, String> requestHeaders,
                             final byte[] body,
                             final SynchronizationCallback callback) throws Exception {
    // Builds the synchronizer on first use and throws IOException if the config asset cannot be
    // opened. This must run before getValidSyncPolicy, which reads the synchronizer's settings.
    initializeSynchronizer();
    //clear any mobile end point parameters
    synchronizer.clearMobileEndPointParameters();
    // The headers are copied so that adding the tracking header never changes the caller's map.
    final Map<String, String> headers;
    if(requestHeaders == null) {
      headers = new HashMap<String, String>();
    } else {
      headers = new HashMap<String, String>(requestHeaders);
    }
    // Any caller header with the same key is replaced by the tracking value.
    headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(Synchronization.class.getSimpleName()));
    // Policy precedence is the explicit argument first, then the configured policy matching the
    // uri, then a new default SyncPolicy.
    final SyncPolicy validatedPolicy = getValidSyncPolicy(uri, policy);
    final SynchronizerRequestCallback completionCallback = new SynchronizerRequestCallback() {
      @Override
      public void onSuccess(SyncResource resource, int statusCode) {
        if (callback != null) {
          // With no resource, onComplete gets the status code plus null headers and a null body.
          if (resource == null) {
            callback.onComplete(statusCode, null, null);
          } else {
            callback.onComplete(statusCode, resource.getHeaders(), resource.getDataStream());
          }
        }
      }

      @Override
      public void onError(SyncError error) {
        if (callback != null) {
          // Error callbacks always get null headers.
          callback.onError(error.getCode(), null, error.getMessage());
        }
      }

      @Override
      public void onPopulateBodyStream(OutputStream stream) throws Exception {
        // With no body, nothing is written; the stream is closed either way so the request is sent.
        if (body != null) {
          stream.write(body);
        }
        stream.close();
      }
    };

    if (method == null) {
      method = RequestMethod.GET;
    }

    switch (method) {
      case GET:
        synchronizer.getResource(uri,
                headers,
                validatedPolicy,
                completionCallback);
        break;
      case PUT:
        synchronizer.putResource(uri,
                headers,
                validatedPolicy,
                completionCallback);
        break;
      case POST:
        synchronizer.postResource(uri,
                headers,
                validatedPolicy,
                completionCallback);
        break;
      // PATCH throws synchronously before any request is made, so the callback is never invoked.
      case PATCH:
        throw new Exception("PATCH is not implemented!");

      case DELETE:
        synchronizer.deleteResource(uri,
                headers,
                validatedPolicy,
                completionCallback);
        break;
      // Reached only if RequestMethod gains a constant without a case here.
      default:
        throw new Exception("Invalid Request method!");

    }
  }

  /**
   * Instantiates a new MobileEndPoint instance
   * <p>
   * This API instantiates a new MobileEndPoint instance using the service uri and api name provided.
   * </p>
   *
   * @param apiName      mandatory string value
   * @param endpointPath optional string value
   * @param mobileClass  optional Class
   */
  public MobileEndpoint openMobileEndpoint(String apiName, String endpointPath, Class mobileClass) throws IOException {
    initializeSynchronizer();
    //clear any mobile end point parameters
    synchronizer.clearMobileEndPointParameters();

    return new MobileEndpoint(this, apiName, endpointPath, mobileClass);
  }

  /**
   * Return a HttpConnection instance with the provided URL
   * <p>
   * This API returns a HttpConnection instance with the provided URL.
   * </p>
   *
   * @param url mandatory value indicating the URI request
   * @return a HttpConnection instance with the provided Url
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public HttpConnection getConnection(String url) throws IOException, InterruptedException {
    initializeSynchronizer();
    //clear any mobile end point parameters
    synchronizer.clearMobileEndPointParameters();
    return new SyncHttpConnection(url);
  }

  /**
   * Purge the repository completely
   *
   * @throws IOException
   */
  public void purge() throws IOException, InterruptedException {
    initializeSynchronizer();
    synchronizer.purge();
  }

  /**
   * Evict a entry associated with provided URI
   *
   * @param uri
   * @throws IOException
   */
  public void evictResource(String uri) throws IOException, InterruptedException {
    initializeSynchronizer();
    synchronizer.evictResource(uri);
  }

  /**
   * Return the cache hit count
   *
   * @return
   */
  public int cacheHitCount() throws IOException {
    initializeSynchronizer();
    return synchronizer.getCacheHitCount();
  }

  /**
   * Return the cache miss count
   *
   * @return
   */
  public int cacheMissCount() throws IOException {
    initializeSynchronizer();
    return synchronizer.getCacheMissCount();
  }

  /**
   * Synchronize resources that have been marked as pinned
   *
   * @param backgroundSync passed on to the synchronizer's pinned resource synchronization.
   */
  public void synchronizePinnedResource(boolean backgroundSync) throws IOException {
    initializeSynchronizer();
    synchronizer.synchronizePinnedResource(backgroundSync);
  }

  /**
   * Retrieves all of the offline resource resource that are marked offline
   * <p>
   * This API retrieves all of the offline marked resources
   * </p>
   *
   * @param callback the callback that will be invoked upon success or failure.
   */
  public void loadOfflineResources(SyncLocalLoadingCallback callback) {
    try {
      initializeSynchronizer();
      synchronizer.loadOfflineResources(callback);
    } catch (IOException e) {
      e.printStackTrace();
      // Initialization failures are reported to the callback as well as printed.
      if (callback != null) {
        callback.onError(e.getMessage());
      }
    }
  }

  /**
   * Discards queued offline updates. Initialization failures reach the callback's onError with the
   * exception message.
   */
  public void discardOfflineUpdates(final SyncDiscardOfflineResourceCallback callback) {
    try {
      initializeSynchronizer();
      synchronizer.discardOfflineResources(callback);
    } catch (IOException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onError(e.getMessage());
      }
    }
  }

  /**
   * Gets the Synchronizer's network status.
   * @return the network status.
   */
  public SyncNetworkStatus getNetworkStatus() {
    // Reads the shared RestWorker state, which asks the Platform for the device's network: the
    // Platform needs the context that initialization gives it.
    try {
      initializeSynchronizer();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return RestWorker.getWorker().getNetworkStatus();
  }

  /**
   * Sets the value of offline mode
   * @param isOffline set if the application is offline or not
   */

  public void setOfflineMode(boolean isOffline) {
    // The flag is set first so that the status check below sees the new value. That check
    // initializes the synchronizer, which is then taken from the factory.
    RestWorker.getWorker().setIsOffline(isOffline);
    //if network status has been changed to online, perform synchronization if there is anything to sync
    if (getNetworkStatus() == SyncNetworkStatus.SyncOnline) {
      SynchronizerFactory.getSynchronizer().synchronizeOfflineResources();
    }
  }

  /**
   * Set a callback to be invoked when an Offline resource has been synchronized.
   *
   * @param callback the callback function.
   */
  public void offlineResourceSynchronized(SyncResourceUpdatedCallback callback) throws IOException {
    initializeSynchronizer();
    synchronizer.setOfflineResourceSynchronizedCallback(callback);
  }

  /**
   * Set a callback to be invoked when the cache for a resource changed
   *
   * @param callback the callback function.
   */
  public void cachedResourceChanged(SyncResourceUpdatedCallback callback) throws IOException {
    initializeSynchronizer();
    synchronizer.setResourceChangedCallback(callback);
  }

  /**
   * Runs its body only while the field is null. It depends on context, which is set in
   * initConcreteConfig, so that must have run first, or context.getAssets() fails.
   */
  private void initializeSynchronizer() throws IOException {
    if (synchronizer == null) {
      //prepare platform
      Platform.getInstance().init(context);

      MCSHeaderHandler headerHandler = new MCSHeaderHandler(getMobileBackend());

      Platform.getInstance().initMCSHeaderHandler(headerHandler);

      // The field is assigned only once the settings are parsed and applied, so a failure below
      // leaves it null and the next call tries again.
      Synchronizer initialized = SynchronizerFactory.getSynchronizer();
      //parse and settings
      InputStream configStream = context.getAssets().open("oracle_mobile_cloud_config.xml");
      try {
        if (configStream == null) {
          String logMsg = "Fail to locate the MCS config file. Please check and add the file into /assets folder";
          Logger.error(TAG, logMsg);
          throw new IOException(logMsg);
        }
        BaseConfig baseConfig = getMobileBackend().getConfig();
        String appID = baseConfig.getAppId();
        String baseUri = baseConfig.getUrl();
        Logger.debug(TAG, "=== mcs base url is " +baseUri);

        SynchronizerSettings settings = new SynchronizerSettings(baseUri, appID, configStream);

        initialized.initialize(settings);

        ((SynchronizerWorker) SynchronizerFactory.getSynchronizer()).setMCSMode(true);
        synchronizer = initialized;
      } finally {
        // The config stream is closed whether or not initialize succeeds.
        if (configStream != null) {
          configStream.close();
        }
      }
    }
  }

  private SyncPolicy getValidSyncPolicy(String uri, SyncPolicy policyFromInput) {
    if (policyFromInput != null) {
      return policyFromInput;
    } else {
      // A relative uri is prefixed with the base URL, as MobileEndpoint does.
      SyncPolicy policyFromConfig = synchronizer.getSettings().getSyncPolicyForUrl(uri.contains("http") ? uri : synchronizer.getBaseUrl() + uri);
      if (policyFromConfig != null) {
        return policyFromConfig;
      } else {
        return new SyncPolicy();
      }
    }
  }

  /**
   * Creates and returns the Synchronization config, and keeps the mobile backend's context.
   */
  @Override
  protected IConfig initConcreteConfig() {
    // The context kept here is what initializeSynchronizer later uses to open the config asset.
    mConfig = new SynchronizationConfig(getMobileBackend().getConfig());
    context = getMobileBackend().getContext();
    return mConfig;
  }


}
