package oracle.cloud.mobile.sync.mobileEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.processor.ResourceKind;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PropertyType;

import org.json.JSONObject;

/**
 * The MobileObject class represents a single object in a Mobile Backend.
 * Instances of this class can be obtained by calling fetchObject in the
 * MobileEndpoint class.
 */
public class MobileObject extends MobileResource {
    /***************************************************************
     * instance variables
     ***************************************************************/
    // the JSON content of this object
    protected JSONObject jsonObject = new JSONObject();


    /***************************************************************
     * Create a MobileObject passing a SyncResource generated earlier
     ***************************************************************/

    /**
     * Create a MobileObject by passing in a JSONObject. For internal use only.
     * Users will obtain instances of this class through the MobileEndpoint class.
     *
     * @param syncResource SyncResource
     * @param me MobileEndpoint
     * @param jsonObject the object is passed in as a JSONObject.
     */
    public void initialize(SyncResource syncResource, MobileEndpoint me, JSONObject jsonObject) {
        // super.initialize must run first: it sets syncResource, mobileEndpoint and the uri, which
        // getCurrSyncPolicy reads below. onDataLoad runs last so an override sees the new
        // jsonObject.
        super.initialize(syncResource, me);

        // copy the JSON object
        this.jsonObject = jsonObject;

        // set the resource kind for MobileObject
        setResourceKind(ResourceKind.ResourceKindObject);

        // copy the sync policy object
        setCurrentSyncPolicy(getCurrSyncPolicy());

        // call the onDataLoad method when the object is created
        onDataLoad();
    }


    /***************************************************************
     * save/delete
     ***************************************************************/
    /**
     * Save this object to the service.
     *
     * @param callback the callback that is notified once the save is complete
     */
    public void saveResource(MobileEndpointCallback callback) {
        // Saving while offline is the default. Only UPDATE_IF_ONLINE turns it off. getSyncPolicy
        // is used, so a policy given through setSyncPolicy decides this over the current one.
        boolean saveIfOffline = true;

        // update policy UPDATE_IF_ONLINE disables saving while offline
        SyncPolicy syncPolicy = getSyncPolicy();
        if (syncPolicy.getUpdatePolicy() == SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE) {
            saveIfOffline = false;
        }
        saveResource(saveIfOffline, callback);
    }

    /**
     * Save this object to the service.
     *
     * @param saveIfOffline whether to save/update the resource locally while offline
     * @param callback the callback that is notified once the save is complete
     */
    public void saveResource(boolean saveIfOffline, MobileEndpointCallback callback) {
        // The endpoint performs the save and reports to the callback. This object is passed as is.
        mobileEndpoint.saveMobileObject(this, saveIfOffline, callback);
    }


    /**
     * Delete this object from the service.
     *
     * @param callback the callback that is notified once the delete is complete
     */
    public void deleteResource(MobileEndpointCallback callback) {
        // Same rule as saveResource: only UPDATE_IF_ONLINE turns off deleting while offline.
        boolean deleteIfOffline = true;

        // update policy UPDATE_IF_ONLINE disables deleting while offline
        SyncPolicy syncPolicy = getSyncPolicy();
        if (syncPolicy.getUpdatePolicy() == SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE) {
            deleteIfOffline = false;
        }

        deleteResource(deleteIfOffline, callback);
    }

    /**
     * Delete this object from the service.
     *
     * @param deleteIfOffline whether to delete the resource locally while offline
     * @param callback the callback that is notified once the delete is complete
     */
    public void deleteResource(boolean deleteIfOffline, MobileEndpointCallback callback) {
        mobileEndpoint.deleteMobileObject(this, deleteIfOffline, callback);
    }


    /***************************************************************
     * onDataLoad
     ***************************************************************/
    protected void onDataLoad() {
        // the derived class can override this to pre-parse the jsonObject
    }


    /***************************************************************
     * property persistence support
     ***************************************************************/
    public void getPropertyNames(Map<String, PropertyType> properties, List<List<String>> indexes) {
        // override this

        // The incoming parameter "properties" has to be populated with a key for
        // each property, the value being its type.
        // Indexes are specified by adding lists of property names to "indexes".
    }

    /**
     * Reads each property declared by getPropertyNames out of jsonObject into values. A property
     * that is missing or null in the JSON is left out and the others are still read. The first
     * wrong or unsupported type ends the loop and is only printed. Entries already put stay, and
     * HashMap order decides which ones those are.
     */
    public void populateProperties(Map<String, Object> values) {
        // do NOT override this

        Map<String, PropertyType> properties = new HashMap<String, PropertyType>();
        List<List<String>> indexes = new ArrayList<List<String>>();

        // The subclass hook fills properties; with no override it stays empty and nothing is read.
        getPropertyNames(properties, indexes);

        try {

            // we have the value type and the name of the property
            // and we need to key into the jsonObject to get the property

            Iterator itr = properties.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();

                PropertyType propType = properties.get(key);
                if (jsonObject.isNull(key)) {
                    continue;
                }

                if (propType == PropertyType.Numeric) {
                    int i = jsonObject.getInt(key);
                    values.put(key, i);
                    continue;
                }
                // A Real may arrive as a JSON string or number, e.g. "3.5" or 3.5 gives 3.5f.
                if (propType == PropertyType.Real) {
                    float f = Float.parseFloat(jsonObject.getString(key));
                    values.put(key, f);
                    continue;
                }
                if (propType == PropertyType.String) {
                    String s = jsonObject.getString(key);
                    values.put(key, s);
                    continue;
                }
                // Any type other than Numeric, Real or String stops the remaining properties from
                // being read.
                throw new Exception("Unsupported Property Type !");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /***************************************************************
     * getJsonObject
     ***************************************************************/
    public JSONObject getJsonObject() {
        // Returns the field itself, so changes to it change this object's content.
        return(jsonObject);
    }


    /***************************************************************
     * getCurrSyncPolicy
     ***************************************************************/
    SyncPolicy getCurrSyncPolicy() {
        // Starts from the endpoint's policy for this uri, or a new default when there is none or
        // no endpoint. The stored expiration, expire-after, eviction and conflict-resolution
        // values then overwrite that policy's values whenever a syncResource exists.
        SyncPolicy retVal = null;

        if (mobileEndpoint != null) {
            //   call MobileEndpoint.getSyncPolicyForUrl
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
        // A policy given through setSyncPolicy replaces the whole result; otherwise the current
        // policy is returned.
        SyncPolicy retVal = getCurrSyncPolicy();

        //   if there is a new policy use it else use current policy
        if (getNewSyncPolicy() != null) {
            retVal = getNewSyncPolicy();
        }

        return(retVal);
    }
}
