/*
 * Carries one SyncResource from a mobile endpoint call; the constructor sets it and
 * getSyncResource reads it back.
 */
package oracle.cloud.mobile.sync.mobileEndpoint.internal;

import java.util.List;

import oracle.cloud.mobile.sync.internal.store.SyncResource;

public class MobileEndpointResult
{

    /**
     * Set only by the constructor, and no setter exists, so it holds for the object's whole life.
     */
    private SyncResource syncResource;
    private List<SyncResource> collectionResources;
    private boolean hasMorePages = false;
    private boolean eTagMisMatch = false;

    public MobileEndpointResult(
	    SyncResource syncResource)
    {
	super();
	this.syncResource = syncResource;
    }

    public SyncResource getSyncResource()
    {
	return syncResource;
    }

}
