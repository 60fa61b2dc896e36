package oracle.cloud.mobile.sync.internal.processor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.handlers.CollectionPersistenceState;
import oracle.cloud.mobile.sync.internal.handlers.ObjectPersistenceState;
import oracle.cloud.mobile.sync.internal.store.OfflinePersistenceState;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileFile;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObject;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObjectCollection;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.json.JSONObject;

/**
 * Base for processors run through execute(). The helpers turn a stored SyncResource into a
 * MobileResource and read response headers without regard to case.
 */
public abstract class AbstractProcessor {

	abstract public void execute() throws Exception;
	
	/**
	 * The resource type picks a file, a collection or an object; any other type is built as an
	 * object. The endpoint is built first, so a URI without an endpoint name and path throws
	 * before anything is created.
	 */
	protected MobileResource createMobileResource( SyncResource syncResource ) throws Exception {
		
		MobileEndpoint endpoint = createEndpoint(syncResource);
		if (syncResource.getResourceType() == ResourceType.FILE ) {
			MobileFile mobileFile = new MobileFile();
			mobileFile.initialize(syncResource, endpoint, syncResource.getDataStream() , null);
			return mobileFile;
		} else if (syncResource.getResourceType() == ResourceType.COLLECTION)
		{
			MobileObjectCollection mobileCollection = new MobileObjectCollection();
			CollectionPersistenceState persistenceState = (CollectionPersistenceState) syncResource.getPersistenceState();
			// Each member becomes an object of its own class, as a fetch hands them.
			List<MobileResource> mobileObjects = new ArrayList<>();
			for (SyncResource member : persistenceState.getResourcesList()) {
				mobileObjects.add(createMobileResource(member));
			}
			mobileCollection.initialize(syncResource, endpoint, mobileObjects);
			return mobileCollection;
		}
		
		String classType = syncResource.getMobileObjectType();
		//Custom class types should have default constructors
		MobileObject mobileObject = null; 
		// A null or empty type gives a plain MobileObject, as createEndpoint does.
		if (classType != null && !classType.isEmpty()) {
			// The named class must also extend MobileObject, or the cast below throws
			// ClassCastException.
			mobileObject = (MobileObject) Class.forName(classType).newInstance();
		} else {
			mobileObject = new MobileObject();
		}
		// get the json string from the persitence state if no offline update or from the OfflinePersistenceState table if there are offline update
		ObjectPersistenceState persistenceState = (ObjectPersistenceState) syncResource.getPersistenceState();
		OfflinePersistenceState offlinePersistenceState = syncResource.getOfflinePersistenceState();
		JSONObject jsonObject = null;
		// A queued delete has no offline content, so it shows the synced copy like an unchanged
		// object; any other state needs a non-null offline persistence state, or this throws.
		if (OfflineState.NoOfflineUpdates.equals(syncResource.getOfflineState())
				|| OfflineState.DeletePending.equals(syncResource.getOfflineState()))
			jsonObject = new JSONObject(persistenceState.getContentString());
		else
			jsonObject = new JSONObject(offlinePersistenceState.getContent());
		
		mobileObject.initialize(syncResource, endpoint, jsonObject);
		return mobileObject;
	}

	private MobileEndpoint createEndpoint(SyncResource syncResource) throws Exception {
		/* Create enpoint object based on the URI i.e., /mobile/custom/{endPointname}/{endpointPath}
		there could be anything after  "/{endpointpath}".
		*/
		//get endpoint name and endpoint path from the uri
		String tag = "/mobile/custom/";
		// The URI must contain the tag. The first two segments after it are the name and the path:
		// ".../mobile/custom/shop/items/7" gives "shop" and "items". With fewer than two segments,
		// splittedUrl[1] throws ArrayIndexOutOfBoundsException.
		int index = syncResource.getUri().indexOf(tag) + tag.length();
		String relativeUrl = syncResource.getUri().substring(index);
		
		String[] splittedUrl = relativeUrl.split("/");
		String endPointName = splittedUrl[0];
		String endPointPath = splittedUrl[1];
		
		
		
		//Gets the endpoint class type (MobileObject or a custom object)
		Class objectClass = null;
		// A null or empty type falls back to MobileObject.
		if (syncResource.getMobileObjectType() != null && !syncResource.getMobileObjectType().isEmpty())
			objectClass = Class.forName(syncResource.getMobileObjectType());
		else
			objectClass = MobileObject.class;
		
		//By now the assumption is the EndPointName and EndPointPath is extracted properly
		return new MobileEndpoint(null, endPointName, endPointPath, objectClass);
	}

	/**
	 * Matching ignores case and skips null keys. A value may be a String or a List; for a List
	 * only the first element is returned. Returns null when the header is absent.
	 */
	protected String getHeaderValue(Map headers, String header) {
		String headerValue = null;

		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext()) {
			String headerName = (String) iter.next();
			if (headerName == null)
				continue;
			if (headerName.compareToIgnoreCase(header) == 0) {
				if (headers.get(headerName) instanceof String) {
					headerValue = (String) headers.get(headerName);
				} else {
					headerValue = (String) ((List) headers.get(headerName)).get(0);
				}
				break;
			}
		}

		return headerValue;
	}

	/**
	 * Uses the same case-insensitive, null-skipping match as getHeaderValue.
	 */
	protected Boolean hasHeader(Map headers, String header) {
		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext()) {
			String headerName = (String) iter.next();
			if (headerName == null)
				continue;
			if (headerName.compareToIgnoreCase(header) == 0) {
				return true;
			}
		}

		return false;
	}
}
