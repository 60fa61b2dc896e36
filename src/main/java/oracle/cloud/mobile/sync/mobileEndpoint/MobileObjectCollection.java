package oracle.cloud.mobile.sync.mobileEndpoint;

import java.util.List;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.processor.ResourceKind;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * The MobileObjectCollection class represents multiple objects of a Mobile
 * Backend. Instances of this class can be obtained by calling fetchObjects in
 * the MobileEndpoint class.
 */
public class MobileObjectCollection extends MobileResource {
    /***************************************************************
     * instance variables
     ***************************************************************/
    // the list of MobileObjects in the collection
    private List objectsList;


    /***************************************************************
     * initialize MobileObjectCollection
     ***************************************************************/

    /**
     * Create a MobileObjectCollection by passing in a list of objects. For
     * internal use only. Users will obtain instances of this class through the
     * MobileEndpoint class.
     *
     * @param syncResource SyncResource
     * @param me MobileEndpoint
     * @param objectsList The objects are returned in the list.
     */
    public void initialize(SyncResource syncResource, MobileEndpoint me, List objectsList) {
        // super.initialize must run first because getCurrSyncPolicy below reads the uri and
        // syncResource it sets.
        super.initialize(syncResource, me);

        // copy list of child elements
        this.objectsList = objectsList;

        setResourceKind(ResourceKind.ResourceKindCollection);

        // The policy is computed once here. Later changes to the endpoint's policy for this uri
        // show only through getSyncPolicy.
        setCurrentSyncPolicy(getCurrSyncPolicy());
    }


    /***************************************************************
     * getObjectsList
     ***************************************************************/
    public List getObjectsList() {
        // Returns the list given to initialize, not a copy. Elements are of whatever type the
        // caller put in.
        return(objectsList);
    }


    /***************************************************************
     * support methods
     ***************************************************************/
    SyncPolicy getCurrSyncPolicy() {
        // Starts from the endpoint's policy for this uri, or a new default. When a syncResource
        // exists, the stored expiration, expire-after, eviction and conflict-resolution values win
        // over the endpoint's values.
        SyncPolicy retVal = null;

        //   call MobileEndpoint.getSyncPolicyForUrl
        if (mobileEndpoint != null) {
            retVal = mobileEndpoint.getSyncPolicyForUrl(getUri());
        }

        //   if you get one back you are done.
        //   else: return an empty default policy
        if (retVal == null) {
            retVal = new SyncPolicy();
        }

        if (syncResource != null) {
            retVal.setExpirationPolicy(syncResource.getExpirationPolicy());
            retVal.setExpireAfter(syncResource.getExpireAfter());
            retVal.setEvictionPolicy(syncResource.getEvictionPolicy());
            retVal.setConflictResolutionPolicy(syncResource.getConflictResolutionPolicy());
        }

        return(retVal);
    }


    /***************************************************************
     * getSyncPolicy
     ***************************************************************/
    SyncPolicy getSyncPolicy() {
        // A policy given through setSyncPolicy takes precedence over the current one as a whole.
        SyncPolicy retVal = getCurrSyncPolicy();

        //   if there is a new policy use it else use current policy
        if (getNewSyncPolicy() != null) {
            retVal = getNewSyncPolicy();
        }

        return(retVal);
    }
}
