/*
 * A MobileResource that holds a binary payload and its content type. Saving and deleting go to the
 * owning endpoint, whose callbacks reinitialize this same instance. The overloads without a flag
 * decide whether to queue offline from the effective policy: a newly set policy if there is one,
 * otherwise one built from the endpoint's URL policy and overlaid with the sync resource's
 * expiration, eviction and conflict settings. A held stream is handed out once; after that,
 * openDataStream reloads the sync resource to get a fresh stream.
 */
package oracle.cloud.mobile.sync.mobileEndpoint;

import java.io.InputStream;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.processor.ResourceKind;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

public class MobileFile extends MobileResource
{
    private InputStream dataStream;
    private String contentType;

    public MobileFile()
    {
    }

    public void initialize(SyncResource syncResource,
                           MobileEndpoint mobileEndpoint,
                           InputStream dataStream,
                           String contentType)
    {
        // The superclass is initialized first, because getCurrSyncPolicy below reads the endpoint,
        // the URI and the sync resource it sets.
        super.initialize(syncResource, mobileEndpoint);
        this.dataStream = dataStream;
        this.contentType = contentType;
        this.setResourceKind(ResourceKind.ResourceKindFile);
        this.setCurrentSyncPolicy(getCurrSyncPolicy());
    }

    /**
     * gets the {@link InputStream} from SyncResource
     */
    public InputStream openDataStream()
    {
        // The held stream is given out once and the field is cleared, so a second call reloads the
        // sync resource and returns its stream instead.
        if(this.dataStream != null)
        {
            InputStream is = this.dataStream;
            this.dataStream = null;
            return is;
        }

        this.syncResource = this.syncResource.reload();
        return this.syncResource.getDataStream();
    }

    /**
     * saves the {@link InputStream} in the Server
     */
    public void saveResource(InputStream dataStream, String contentType,
                             final MobileEndpointCallback mobileOCPCallback)
    {
        boolean saveIfOffline = true;
        SyncPolicy sp = getSyncPolicy();
        // Queues while offline unless the current update code is UPDATE_IF_ONLINE.
        if(sp.getUpdatePolicy() == SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE)
            saveIfOffline = false;
        saveResource(dataStream, contentType, saveIfOffline, mobileOCPCallback);
    }

    public void saveResource(InputStream dataStream, String contentType,
                             boolean saveIfOffline,
                             final MobileEndpointCallback mobileOCPCallback)
    {
        mobileEndpoint.saveMobileFile(this, dataStream, contentType, saveIfOffline, mobileOCPCallback);
    }

    /**
     * deletes the {@link InputStream} from the Server
     */
    public void deleteResource(final MobileEndpointCallback callback)
    {
        // As for saving, any update code other than UPDATE_IF_ONLINE queues the delete while
        // offline.
        boolean deleteIfOffline = true;
        SyncPolicy syncPolicy = getSyncPolicy();
        if(syncPolicy.getUpdatePolicy() == SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE)
            deleteIfOffline = false;

        deleteResource(deleteIfOffline, callback);
    }

    public void deleteResource(boolean deleteIfOffline,
                               final MobileEndpointCallback callback)
    {
        mobileEndpoint.deleteMobileFile(this, deleteIfOffline, callback);
    }

    SyncPolicy getCurrSyncPolicy()
    {
        // With no endpoint, or no policy for this URL, a default SyncPolicy is used. A present
        // sync resource then overwrites the four expiration, eviction and conflict fields.
        SyncPolicy syncPolicy = null;
        if(this.mobileEndpoint != null)
            syncPolicy = this.mobileEndpoint.getSyncPolicyForUrl(this.getUri());

        if(syncPolicy == null)
            syncPolicy = new SyncPolicy();

        if(syncResource != null)
        {
            syncPolicy.setExpirationPolicy(syncResource.getExpirationPolicy());
            syncPolicy.setExpireAfter(syncResource.getExpireAfter());
            syncPolicy.setEvictionPolicy(syncResource.getEvictionPolicy());
            syncPolicy.setConflictResolutionPolicy(syncResource.getConflictResolutionPolicy());
        }
        return syncPolicy;
    }

    SyncPolicy getSyncPolicy()
    {
        SyncPolicy syncPolicy = getCurrSyncPolicy();
        // A policy set with setSyncPolicy takes precedence over the computed one.
        if(this.getNewSyncPolicy() != null)
            syncPolicy = getNewSyncPolicy();
        return syncPolicy;
    }
}
