package oracle.cloud.mobile.sync.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncDiscardOfflineResourceCallback;
import oracle.cloud.mobile.sync.SyncHttpHeaders;
import oracle.cloud.mobile.sync.SyncLocalLoadingCallback;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.SyncResourceUpdatedCallback;
import oracle.cloud.mobile.sync.SynchronizerSettings;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.processor.AbstractProcessor;
import oracle.cloud.mobile.sync.internal.processor.AbstractRestProcessor;
import oracle.cloud.mobile.sync.internal.processor.DeleteProcessor;
import oracle.cloud.mobile.sync.internal.processor.DiscardOfflineResourceProcessor;
import oracle.cloud.mobile.sync.internal.processor.EvictionProcessor;
import oracle.cloud.mobile.sync.internal.processor.GetProcessor;
import oracle.cloud.mobile.sync.internal.processor.OfflineResourceLoadProcessor;
import oracle.cloud.mobile.sync.internal.processor.OfflineSyncProcessor;
import oracle.cloud.mobile.sync.internal.processor.PatchProcessor;
import oracle.cloud.mobile.sync.internal.processor.PinningSyncProcessor;
import oracle.cloud.mobile.sync.internal.processor.PostProcessor;
import oracle.cloud.mobile.sync.internal.processor.PurgeDbProcessor;
import oracle.cloud.mobile.sync.internal.processor.PutProcessor;
import oracle.cloud.mobile.sync.internal.processor.RefreshProcessor;
import oracle.cloud.mobile.sync.internal.processor.ResourceKind;
import oracle.cloud.mobile.sync.internal.processor.RestProcessorCallback;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.internal.utils.Constants;
import oracle.cloud.mobile.sync.maf.ResourceObserver;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndpointResult;

public final class SynchronizerWorker implements Synchronizer, SynchronizerTest  {

    /**
     * Strips the package name and its separating dot, leaving the simple class name. The package
     * name here has 33 characters, so substring(34) yields "SynchronizerWorker".
     */
    private static String TAG = SynchronizerWorker.class.getName()
            .substring(SynchronizerWorker.class.getPackage().getName().length() + 1);

    private Identity mIdentity;
    private Scheduler scheduler = null;
    private Scheduler lazyScheduler = null;

    private int cacheHitCount ;
    private int cacheMissCount ;

    /**
     * Reports only this object's own flag, which is separate from the platform MCS mode checked in
     * initialize.
     */
    public boolean isMCSMode() {
        return mcsMode;
    }

    public void setMCSMode(boolean mcsMode) {
        this.mcsMode = mcsMode;
    }

    @Override
    public String getBaseUrl() {
        return settings.getBaseURL();
    }


    private boolean mcsMode = false;
    /**
     * Both schedulers exist from construction, so work can be queued before initialize. The names
     * label their threads.
     */
    public SynchronizerWorker() {
        scheduler = new Scheduler("Synchronizer Thread");
        lazyScheduler = new Scheduler("Lazy writer Thread");
    }

    /**
     * Stops the REST worker and the main scheduler; the lazy writer scheduler is not touched here.
     * The scheduler field is cleared, so getScheduler returns null afterwards.
     */
    public void stop(boolean forceTerminate){
        RestWorker.getWorker().stop(forceTerminate);
        if (scheduler != null) {
            scheduler.stop(forceTerminate);
            scheduler = null;
        }
    }

    private SynchronizerSettings settings;

    private OfflineSyncProcessor mOfflineSyncProcessor = null;
    private OfflineResourceLoadProcessor mOfflineResourceLoadProcessor = null;
    private DiscardOfflineResourceProcessor mDiscardOfflineResourceProcessor = null;
    private RefreshProcessor mRefreshProcessor = null;
    private final ResourcesObservable mResourcesObservable = new ResourcesObservable();

    private SyncResourceUpdatedCallback mOfflineResourceSynchronizedCallback;
    private SyncResourceUpdatedCallback mResourceChangedCallback;

    private boolean isSynchronizingPinnedResource = false; //flag to make sure only one pinned resource sync is taking place

    private boolean isFromMobileEndpoint = false;
    private MobileEndPointParameters mobileEndPointParameters = null;

    @Override
    public void setMobileEndpointParameters(MobileEndPointParameters endpointParameters) {
        // The flag, not the parameters, decides mobile endpoint handling.
        // clearMobileEndPointParameters only resets the flag and keeps the last parameters.
        this.isFromMobileEndpoint = true;
        this.mobileEndPointParameters = endpointParameters;
    }

    @Override
    public void setOfflineResourceSynchronizedCallback(SyncResourceUpdatedCallback callback) {
        this.mOfflineResourceSynchronizedCallback = callback;
    }
    @Override
    public SyncResourceUpdatedCallback getOfflineResourceSynchronizedCallback() {
        return mOfflineResourceSynchronizedCallback;
    }
    @Override
    public void setResourceChangedCallback(SyncResourceUpdatedCallback callback) {
        this.mResourceChangedCallback = callback;
    }
    @Override
    public SyncResourceUpdatedCallback getResourceChangedCallback() {
        return mResourceChangedCallback;
    }
    @Override
    public void clearMobileEndPointParameters() {
        this.isFromMobileEndpoint = false;
    }

    public Scheduler getScheduler() { return scheduler; }

    public Scheduler getLazyScheduler() { return lazyScheduler; }

    public ResourcesObservable getResourceObservable() { return mResourcesObservable; }

    /**
     * Queues the processor and returns at once. The completion callback is attached on the
     * scheduler thread just before execute. Anything thrown while executing is reported to the
     * callback as a SyncError with status -1; with a null callback it is only logged.
     */
    private void invokeRestProcessor(final AbstractRestProcessor processor, final SynchronizerRequestCallback callback) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try { 
                    processor.setCallback(SynchronizerWorker.this.createCallback(processor, callback));
                    processor.execute();
                } catch (Exception e) { 
                    e.printStackTrace();
                    Logger.error(TAG, "Exception invoking processor", e);
                    if (callback != null) {
                        callback.onError(new SyncError(Constants.REQUEST_FAILED, e.toString()));
                    }
                }
            }
        };
        scheduler.schedule(runnable);
    }

    /**
     * Runs the processor on the scheduler thread but blocks the calling thread until it has
     * finished. An exception thrown by the processor is carried back and rethrown here as a
     * SyncException, so callers see failures synchronously, unlike the REST path, which reports
     * through callbacks.
     */
    private void invokeProcessor(final AbstractProcessor processor) {
        final Object syncLock = new Object();
        // A one-element array, because the anonymous Runnable can only capture effectively final
        // locals. It is the slot through which the worker thread hands its exception back to the
        // waiting caller.
        final SyncException[] exceptionArray = new SyncException[1];
        exceptionArray[0] = null;
        // Set under the lock when the processor has finished, so a notify before the wait is not lost.
        final boolean[] done = new boolean[1];

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    processor.execute();
                } catch (Exception e) {
                    exceptionArray[0] = new SyncException(e);
                    Logger.error(TAG, "Exception performing operation!", e);
                } finally {
                    synchronized(syncLock) {
                        done[0] = true;
                        syncLock.notify();
                    }
                }
            }
            
        };
        // On the scheduler thread itself (a request callback) the processor runs at once, since a
        // queued one would wait behind this thread for ever.
        if (Thread.currentThread().getName().startsWith("Synchronizer Thread")) {
            runnable.run();
        } else {
            scheduler.schedule(runnable);
        }
        
        synchronized (syncLock) {
            try {
                // An interrupt while waiting abandons the wait and surfaces as a SyncException.
                // The processor may still be queued or running at that point.
                while (!done[0]) {
                    syncLock.wait();
                }
            } catch (InterruptedException e) {
                throw new SyncException(e);
            }
        }
        
        // Read only after the wait returns, once the worker has stored any exception.
        if (exceptionArray[0] != null) {
            throw exceptionArray[0];
        }
    }
    
    /**
     * Initialize the synchronizer with the properties specified by <tt>settings</tt>.
     *
     * @param settings The {@link SynchronizerSettings} to be applied to the {@link Synchronizer}.
     * @throws SyncException if the {@link Synchronizer} fails to initialize.
     */
    @Override
    public void initialize(SynchronizerSettings settings) {
        Logger.debug(TAG, "****** Sync Client SDK ******");
        // Logging follows the platform's MCS mode, not the mcsMode field of this class.
        if (Platform.getInstance().isInMCSMode()){
            Logger.debug(TAG, "****** Sync is working under MCS mode******");
            Logger.debug(TAG, "******The backend name is " + Platform.getInstance().getMBEName() + " ******");
        }

        // Settings must be assigned before setUpRefreshTimer, which reads them.
        this.settings = settings;
        // Cache statistics restart from zero on every initialize.
        cacheHitCount = 0;
        cacheMissCount = 0;

        // The storage folder is applied before the store is accessed below.
        if (settings.getDbStorageFolderPath() != null) {
            Platform.getInstance().setApplicationFolderPath(this.settings.getDbStorageFolderPath());
        }

        try {
            Platform.getInstance();
            // Expiry and eviction at startup both use the current time; expiry goes first, so
            // resources that expire on restart can be evicted at this start. This runs before the
            // identity is created, so a failure here on a first initialize leaves mIdentity null,
            // and setCredentials and clearCredentials are then ignored.
            SyncStoreManager.getManager().getSyncStore().expireResourcesAtStartup(new Date());
            SyncStoreManager.getManager().getSyncStore().evictResourcesAtStartup(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            throw new SyncException("Error on SyncStore initialization");
        }

        this.mIdentity = new Identity(settings.getTenantName(), settings.getUsername(), settings.getPassword(), settings.getAppId(), settings.getBaseURL());

        // setup timer after self is initialized
        this.setUpRefreshTimer();
        // setup monitor after self is initialized
        Platform.getInstance().setupDeviceMonitor();

        // Purge goes through invokeProcessor, so initialize blocks until the store has been
        // purged. Purge swallows its own errors.
        if (settings.getPurgeStorage()) {
            purge();
        }

        // Stopped before being started, so each initialize call begins a fresh cache-size timer.
        Platform.getInstance().stopCountCacheSizeTimer();
        Platform.getInstance().startCountCacheSizeTimer(5000, 120000);
    }

    /**
     * Applies the X-Sync-Refresh-Policy and X-Sync-Refresh-Interval request headers to the
     * settings, as the settings file does.
     */
    public void setUpRefreshConfig(Map headers) {
        String policy = (String) headers.get(SyncHttpHeaders.PERIODIC_REFRESH_POLICY_HEADER);
        if (SyncHttpHeaders.PERIODIC_REFRESH_POLICY_REFRESH_NONE.equals(policy)) {
            settings.setPeriodicRefreshPolicy(SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_NONE);
        } else if (SyncHttpHeaders.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP.equals(policy)) {
            settings.setPeriodicRefreshPolicy(SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP);
        } else if (SyncHttpHeaders.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS.equals(policy)) {
            settings.setPeriodicRefreshPolicy(SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS);
        }
        String interval = (String) headers.get(SyncHttpHeaders.PERIODIC_REFRESH_INTERVAL_HEADER);
        if (interval != null) {
            settings.setPeriodicRefreshInterval(Integer.parseInt(interval));
        }
    }

    /**
     * Sets the credentials used for authentication.
     *
     * @param tenantName The Tenant Name.
     * @param username The user name.
     * @param password The password.
     */
    @Override
    public void setCredentials(String tenantName, String username, String password) {
        // Before initialize there is no identity to copy the app id and base URL from, so the call
        // is ignored.
        if (mIdentity == null || settings == null) {
            if(Logger.isLoaggable(Logger.WARN)){
                Logger.warn(TAG, "Synchronizer is not initialized, setCredentials() ignored");
            }
        } else if (tenantName == null || username == null || password == null) {
            Logger.warn(TAG, "One or more parameters is NULL, setCredentials() ignored");
        } else {
            // The app id and base URL carry over from the current identity; only the tenant, user
            // name and password change. Processors already built keep the identity they were built
            // with.
            mIdentity  = new Identity(tenantName, username, password, mIdentity.getAppId(), mIdentity.getBaseURL());
            Logger.info(TAG, "setCredentials() success");
        }
    }

    /**
     * Clears the credentials held in memory.  The storage folder
     * associated with these credentials is not cleared.
     */
    @Override
    public void clearCredentials() {
        if (mIdentity == null || settings == null) {
            Logger.warn(TAG, "Synchronizer is not initialized, clearCredentials() ignored");
        } else {
            // Keeps the app id and base URL, so later requests still target the same backend.
            // Stored data is left as it is.
            mIdentity = new Identity("", "", "", mIdentity.getAppId(), mIdentity.getBaseURL());
        }
    }

    @Override
    public List queuedOfflineOperations() {
        return null;
    }

    @Override
    public void cancelOfflineOperation(OfflineOperation offlineOperation) {
    }

    /**
     * Indicates whether the {@link Synchronizer} is currently accessing the server
     * ('online') or offline.
     *
     * @return {@code true} if the Synchronizer is offline, {@code false} if if it is online.
     */
    @Override
    public boolean isOffline() {
        return RestWorker.getWorker().getIsOffline();
    }

    /**
     * Attempts to synchronize all {@link OfflineOperation} objects queued while offline.
     */
    @Override
    public void synchronizeOfflineResources() {

        // Created on first use and then reused, so it keeps the identity and base URL current at
        // that first call. A later setCredentials does not reach it.
        if (mOfflineSyncProcessor == null) { mOfflineSyncProcessor = new OfflineSyncProcessor(mIdentity, settings.getBaseURL()); }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    mOfflineSyncProcessor.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        scheduler.schedule(runnable);
    }

    /**
     * Loads all {@link OfflineOperation} objects queued while offline.
     *
     * @param callback Callback to be invoked when the {@link OfflineOperation} objects have been loaded
     */
    @Override
    public void loadOfflineResources(final SyncLocalLoadingCallback callback) {

        // A fresh processor is made on every call. The runnable reads the field when it runs
        // rather than capturing this instance.
        mOfflineResourceLoadProcessor = new OfflineResourceLoadProcessor(callback);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                mOfflineResourceLoadProcessor.execute();
            }
        };

        scheduler.schedule(runnable);
    }

    /**
     * Discards all {@link OfflineOperation} objects queued while offline.
     *
     * @param callback Callback to be invoked when the {@link OfflineOperation} objects have been discarded
     */
    @Override
    public void discardOfflineResources(final SyncDiscardOfflineResourceCallback callback) {

        mDiscardOfflineResourceProcessor = new DiscardOfflineResourceProcessor(callback);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                mDiscardOfflineResourceProcessor.execute();
            }
        };

        scheduler.schedule(runnable);
    }
    
    /**
     * Issues an HTTP POST for the REST resource represented by <tt>resource</tt>.
     *
     * @param resource      Object representing the REST resource.
     * @param collectionURI The collection the resource is posted to.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the POST should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void postResource(SyncResource resource, String collectionURI, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try { //the reason we wrap within a try-catch is to invoke callback on all types of exceptions
            AbstractRestProcessor processor = new PostProcessor(mIdentity, resource, collectionURI, policy, ResourceKind.ResourceKindObject);
            processor.setCustomHeaders(headers);
            // Endpoint parameters are attached only while the flag is set; every request method
            // below follows the same rule.
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (Exception e) {
            if (completionCallback != null) { completionCallback.onError(new SyncError(Constants.REQUEST_FAILED, e.toString())); }
        }
    }


    @Override
    public void postResource(SyncResource resource, String collectionURI, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback, int resourceKind) {
        try { //the reason we wrap within a try-catch is to invoke callback on all types of exceptions
            AbstractRestProcessor processor = new PostProcessor(mIdentity, resource, collectionURI, policy, resourceKind);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (Exception e) {
            if (completionCallback != null) { completionCallback.onError(new SyncError(Constants.REQUEST_FAILED, e.toString())); }
        }
    }

    /**
     * Issues an HTTP PUT for the REST resource represented by <tt>object</tt>.
     *
     * @param object        Object representing the REST resource.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the PUT should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void putResource(SyncResource object, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try { //the reason we wrap within a try-catch is to invoke callback on all types of exceptions
            // The object PUT uses the unknown resource kind, whereas the object POST and DELETE
            // use the object kind.
            AbstractRestProcessor processor = new PutProcessor(mIdentity, object, policy, ResourceKind.ResourceKindUnknown);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);
            invokeRestProcessor(processor, completionCallback);
        } catch (Exception e) {
            if (completionCallback != null) { completionCallback.onError(new SyncError(Constants.REQUEST_FAILED, e.toString())); }
        }
    }

    /**
     * Issues an HTTP DELETE for the REST resource represented by <tt>resource</tt>.
     *
     * @param resource       Object representing the REST resource.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the DELETE should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void deleteResource(SyncResource resource, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try {
            AbstractRestProcessor processor = new DeleteProcessor(mIdentity, resource, policy, ResourceKind.ResourceKindObject);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }
    }

    /**
     * Asynchronously issues an HTTP GET for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for thre HTTP protocol.
     * @param policy        A policy indicating how the GET should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     * @see {@link Synchronizer}
     */
    @Override
    public void getResource(String targetURL, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        // Defaults lazyLoad to true.
        getResource(targetURL, headers, policy, true, completionCallback);
    }

    /**
     * Asynchronously issues an HTTP GET for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for thre HTTP protocol.
     * @param policy        A policy indicating how the GET should be handled.
     * @param lazyLoad      Lazily load the resource result for performance
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     * @see {@link Synchronizer}
     */
    @Override
    public void getResource(String targetURL, Map headers, SyncPolicy policy, boolean lazyLoad, SynchronizerRequestCallback completionCallback) {
        try {
            AbstractRestProcessor processor = new GetProcessor(mIdentity, targetURL, policy, lazyLoad);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }

    }

    /**
     * Issues an HTTP PUT for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the PUT should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void putResource(String targetURL, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try {
            AbstractRestProcessor processor = new PutProcessor(mIdentity, targetURL, null, policy);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }
    }
    /**
     * Issues an HTTP POST for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the POST should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void postResource(String targetURL, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try {
            AbstractRestProcessor processor = new PostProcessor(mIdentity, targetURL, null, policy);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }
    }

    /**
     * Issues an HTTP POST for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the POST should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void postResource(String targetURL, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback, int resourceKind) {
        try {
            AbstractRestProcessor processor = new PostProcessor(mIdentity, targetURL, null, policy, resourceKind);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }
    }

    /**
     * Issues an HTTP PATCH for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the PATCH should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void patchResource(String targetURL, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try {
            AbstractRestProcessor processor = new PatchProcessor(mIdentity, targetURL, null, policy);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }
    }

    /**
     * Issues an HTTP DELETE for the REST resource represented by <tt>targetURL</tt>.
     *
     * @param targetURL     The target handler relative to the application context path.
     * @param headers       Optional headers for the HTTP protocol.
     * @param policy        A policy indicating how the DELETE should be handled.
     * @param completionCallback Optional completion callback to be invoked when the operation completes.
     */
    @Override
    public void deleteResource(String targetURL, Map headers, SyncPolicy policy, SynchronizerRequestCallback completionCallback) {
        try {
            AbstractRestProcessor processor = new DeleteProcessor(mIdentity, targetURL, policy);
            processor.setCustomHeaders(headers);
            if(isFromMobileEndpoint)
                processor.setMobileEndPointParameters(mobileEndPointParameters);

            invokeRestProcessor(processor, completionCallback);
        } catch (IOException e) {
            SyncError error = new SyncError(Constants.REQUEST_FAILED, e.toString());
            if (completionCallback != null) { completionCallback.onError(error); }
        }
    }

    /**
     * Removes associated fileContent and attributes.
     *
     * @param object  Object representing the REST resource.
     */
    @Override
    public void evictObject(SyncResource object) {
        // Each evict method blocks until the eviction finishes on the scheduler thread and
        // rethrows failures as SyncException.
        invokeProcessor(new EvictionProcessor(object));
    }

    /**
     * Removes associated items.
     *
     * @param collection  Object representing the REST resource.
     */
    @Override
    public void evictCollection(SyncResource collection) {
        invokeProcessor(new EvictionProcessor(collection));
    }

    /**
     * Removes associated fileContent and attributes.
     *
     * @param file  Object representing the REST resource.
     */
    @Override
    public void evictFile(SyncResource file) {
        invokeProcessor(new EvictionProcessor(file));
    }

    /**
     * Removes associated items for the resource specified by
     * <tt>targetURL</tt>.
     *
     * @param targetURL Target handler relative to the application context path.
     */
    @Override
    public void evictResource(String targetURL) {
        invokeProcessor(new EvictionProcessor(targetURL));
    }

    /**
     * Removes all expired resources.
     */
    @Override
    public void evictAllExpiredResources() {
        // The no-argument processor covers expired resources only.
        invokeProcessor(new EvictionProcessor());
    }

    @Override
    public void clearCacheForUser(String username) {
    }

    /**
     * Synchronizes all locally pinned resources.
     *
     * @param synchronizeInBackground Indicates whether the synchronization should take place on a background thread.
     */
    @Override
    public void synchronizePinnedResource(boolean synchronizeInBackground) {
        // Any call made while the flag is set is logged and ignored; it is cleared once the
        // processor has run.
        if (isSynchronizingPinnedResource) {
            Logger.error(TAG, "Synchronization already in progress, please wait for it to finish");
            return;
        }

        isSynchronizingPinnedResource = true;

        Logger.info(TAG, "Synchronizing pinned resources");

        final PinningSyncProcessor processor = new PinningSyncProcessor(mIdentity, synchronizeInBackground, this);
        // The foreground path runs on the calling thread and swallows exceptions. The background
        // path still blocks the caller through invokeProcessor and rethrows failures as
        // SyncException.
        try {
            if (!synchronizeInBackground) {
                try {
                    processor.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                invokeProcessor(processor);
            }
        } finally {
            isSynchronizingPinnedResource = false;
        }
    }

    public void refreshStorage(SyncCacheLifeCycleListener callback){

        Logger.info(TAG, "============ refresh storage");

        // Same reuse as the offline sync processor: the identity is fixed at the first call.
        if (mRefreshProcessor == null) { mRefreshProcessor = new RefreshProcessor(mIdentity); }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    mRefreshProcessor.execute(callback);
                } catch (Exception e) {
                    Logger.error(TAG, "refreshStorage-Exception", e);
                }
            }
        };

        scheduler.schedule(runnable);
    }
    /**
     * Returns the number of times a cache of this retrieval has been successfully resolved (i.e. in memory or disk cache).
     * @return Number of times a cache of this retrieval was successfully resolved.
     */
    @Override
    public int getCacheHitCount() { return cacheHitCount; }

    /**
     * Reset to zero by initialize.
     */
    public void incrementCacheHitCount(String resourceURL) {
        Logger.debug(TAG, "Cache hit for " + resourceURL);
        cacheHitCount++;
    }

    /**
     * Returns the number of times a cache of this retrieval has not been resolved (i.e. read from disk of from the network).
     * @return Number of times a cache of this retrieval was not resolved.
     */
    @Override
    public int getCacheMissCount() { return cacheMissCount; }

    public void incrementCacheMissCount(String resourceURL) {
        Logger.debug(TAG, "Cache miss for " + resourceURL);
        cacheMissCount++;
    }

    /**
     * Returns the {@link SynchronizerSettings} currently being used.
     *
     * @return The {@link SynchronizerSettings} currently being used.
     */
    @Override
    public SynchronizerSettings getSettings() {
        return settings;
    }

    @Override
    public void purge() {
        try {
            // Blocks until the purge completes. Any failure is printed and not propagated.
            invokeProcessor(new PurgeDbProcessor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SyncPolicy getSyncPolicyForUrl(URL url) {
        // Unlike getRedirectedUrl, there is no check on settings, so this needs initialize to have
        // run first.
        return settings.getSyncPolicyForUrl(url);
    }

    /**
     * Returns null before initialize, when there are no settings to consult.
     */
    public URL getRedirectedUrl(URL url) {
        if (settings != null) {
            return settings.getRedirectedUrl(url);
        }
        else {
            return null;
        }
    }

    /**
     * Registers an observer for all {@link SyncResource} events.
     *
     * @param observer The observer.
     */
    @Override
    public void registerResourceObserver(ResourceObserver observer) {
        mResourcesObservable.addObserver(observer);
    }

    /**
     * Unregisters the observer specified by <tt>observer</tt>.
     *
     * @param observer   The observer.
     */
    @Override
    public void unregisterResourceObserver(ResourceObserver observer) {
        mResourcesObservable.deleteObserver(observer);
    }

    /**
     * Registers an observer for all storage events.
     *
     * @param storeObserver The observer.
     */
    @Override
    public void registerStoreObserver(SyncStoreObserver storeObserver) {
        SyncStoreManager.getManager().getSyncStore().addObserver(storeObserver);
    }

    /**
     * Unregisters the observer specified by <tt>storeObserver</tt>.
     *
     * @param storeObserver   The observer.
     */
    @Override
    public void unregisterStoreObserver(SyncStoreObserver storeObserver) {
        SyncStoreManager.getManager().getSyncStore().deleteObserver(storeObserver);
    }

    /**
     * Adapts processor results to the caller's callback, then fans successes out to resource
     * observers and to the settings-level callback.
     */
    private RestProcessorCallback createCallback(final AbstractRestProcessor processor, final SynchronizerRequestCallback callback) {

        return new RestProcessorCallback() {

            @Override
            public void onComplete(Object sender, RestMethodResult result) {

                try {

                    String errorMessage = result.getErrorMessage();
                    Exception exception = result.getException();
                    // A result counts as failed when it carries a non-empty error message or an
                    // exception; either one alone is enough.
                    if ((errorMessage != null && errorMessage.length() != 0 ) || exception != null) {
                        if (callback != null) {
                            // Falls back to the exception text when the message is missing or
                            // empty. The exception is non-null here, because the outer test could
                            // only have passed on it.
                            if (errorMessage == null || errorMessage.length() == 0) {
                                errorMessage = exception.toString();
                            }

                            if (exception != null) {
                                Logger.error(TAG, "Exception processing request!", exception);
                            }
                            callback.onError(new SyncError(result.getStatusCode(), errorMessage));
                        }
                        // A failed request returns before observers and the settings callback are
                        // reached, so they hear only about successes. With a null callback the
                        // failure is dropped after the test.
                        return;
                    }

                    SyncResource resource = result.getResource();

                    if (callback != null) {
                        Logger.debug(TAG, "Notify on request success");
                        String responseString = result.getResponseString();
                        // The request's own processor decides: it attaches an endpoint result only
                        // when it was made with mobile endpoint parameters.
                        if(result.getMobileEndpointResult() != null) {
                            MobileEndpointResult endpointResult = result.getMobileEndpointResult();
                            callback.onSuccess(endpointResult, result.getStatusCode());

                        } else if (resource == null && responseString != null) {
                            callback.onSuccess(responseString, result.getStatusCode());
                        } else {
                            callback.onSuccess(resource, result.getStatusCode());
                        }
                    }

                    // Observers are notified even when the caller passed no callback.
                    int type = processor.getMethodType();
                    // method type 4 is a delete
                    if (type == 4) {
                        // Deletes are reported by path rather than by resource object.
                        mResourcesObservable.notifyOnDelete(processor.getPath());

                    } else if (result.isNewLocalEntry()){
                        mResourcesObservable.notifyOnCreate(resource);
                    } else if (resource != null) {
                        // A cache miss answers with no resource: nothing was updated.
                        mResourcesObservable.notifyOnUpdate(resource);
                    }

                    // Only results fetched from the server, not served from the cache, reach the
                    // settings-level refresh callback, and only when a resource exists.
                    if (settings.getSynchronizerCallback() != null && resource != null && !processor.servicedFromCache()) {
                        settings.getSynchronizerCallback().onResourceRefreshed(resource);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception invoking SynchronizerRequestCallback!", e);
                    if (callback != null) { callback.onError(new SyncError(Constants.REQUEST_FAILED, e.getMessage())); }
                }

            }

            @Override
            public void onFileDownloadProgressUpdate(long bytesReceived,
                                                     long totalExpectedBytes) {

                try {
                    // Progress is forwarded only when a callback was given.
                    if (callback != null) {

                        callback.onFileDownloadProgressUpdate(bytesReceived, totalExpectedBytes);

                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception invoking SynchronizerRequestCallback!", e);
                    callback.onError(new SyncError(Constants.REQUEST_FAILED, e.getMessage()));
                }
            }

            @Override
            public void onPopulateBodyStream(OutputStream stream) throws Exception {

                // With no callback, the body stream is left untouched.
                if (callback != null) { callback.onPopulateBodyStream(stream); }
            }
            
        };
    }

    /**
     * Returns the last time the REST resource represented by <tt>targetURL</tt> was
     * synchronized with the server.
     *
     * @param targetURL Target handler relative to the application context path.
     * @return Last time the REST resource represented by <tt>targetURL</tt> was
     * synchronized with the server.
     */
    @Override
    public Date getLastSyncTime(String targetURL) {
        // Any failure, including a null from loadResource, ends in null rather than an exception.
        try {
            SyncResource syncResource = SyncStoreManager.getManager().getSyncStore().loadResource(targetURL);
            return syncResource.getLastSyncTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Policy 3 with a positive interval starts a repeating timer. Policy 3 with an interval of
     * zero or less sets up nothing. Policy 2 queues a single refresh. The interval is multiplied
     * by 1000 before it is passed on; for example, 300 becomes 300000.
     */
    private void setUpRefreshTimer() {
        // Each round tells the listener the settings hold at that time, which the app may set
        // after start-up.
        SyncCacheLifeCycleListener listener = new SyncCacheLifeCycleListener() {
            @Override
            public void onResourceRefreshed(SyncResource resource) {
                if (settings.getSynchronizerCallback() != null) { settings.getSynchronizerCallback().onResourceRefreshed(resource); }
            }

            @Override
            public void onCacheRefreshCompleted() {
                if (settings.getSynchronizerCallback() != null) { settings.getSynchronizerCallback().onCacheRefreshCompleted(); }
            }
        };
        /* policy 3 refreshes on an interval timer, policy 2 refreshes once at start up */
        if (settings.getPeriodicRefreshPolicy() == SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS
                && settings.getPeriodicRefreshInterval() > 0) {
            Logger.debug(TAG, "set up refresh timer for interval "+ settings.getPeriodicRefreshInterval());
            Platform.getInstance().startRefreshTimer(settings.getPeriodicRefreshInterval() * 1000, listener);
        }
        else if (settings.getPeriodicRefreshPolicy() == SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP) {
            Logger.debug(TAG, "refresh once at start up");
            // The settings' lifecycle listener, if any, hears when this refresh completes.
            refreshStorage(listener);
        }
    }
}
