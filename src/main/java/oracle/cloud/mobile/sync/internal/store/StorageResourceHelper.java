/*
 * Builds read-only SyncResource objects from REST responses, either single items or collections
 * whose items come from parallel "items", "etags" and "uris" JSON arrays. Which layout is read
 * depends on whether the current synchronizer worker is in MCS mode. The item builders resolve
 * each resource URI against a base URL and copy response headers into the resource's header map.
 * They then set SyncResource's private "readonly" field through a reflective Field, which is held
 * in static state and is only set up when getInstance first creates the singleton.
 */
package oracle.cloud.mobile.sync.internal.store;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.handlers.CollectionPersistenceState;
import oracle.cloud.mobile.sync.internal.handlers.ObjectPersistenceState;
import oracle.cloud.mobile.sync.internal.rest.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * this helper class is used for creating SyncResource objects. Singleton pattern.
 */
public final class StorageResourceHelper {

    private final static String      TAG                  = StorageResourceHelper.class.getSimpleName();

    /**
     * Created lazily by getInstance without locking.
     */
    private static StorageResourceHelper mInstance               = null;

    //JSON tag strings
    private final static String      TAG_HEADER           = "headers";
    private final static String      TAG_CONTENT          = "body";
    private final static String      TAG_LOCATION         = "Location";
    private final static String      TAG_ETAG             = "etag";
    private final static String      TAG_LINKS            = "links";

    // The readonly field of the sync resource object
    private static Field resourceReadOnlyField = null;

    public static StorageResourceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new StorageResourceHelper();
        }
        return mInstance;
    }

    private StorageResourceHelper()  {
        // use reflection to access the private field to anonymously change its value
        try {
            // A NoSuchFieldException is only printed, leaving the field null.
            resourceReadOnlyField = SyncResource.class.getDeclaredField("readonly");
            resourceReadOnlyField.setAccessible(true);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method allows us to anonymously set the readonly field of the  SyncResource object
     * @param resource
     * @param readonly
     * @throws Exception
     */
    public static void setReadonly(SyncResource resource, boolean readonly) throws Exception {
        // Both checks only log; the setBoolean call below still runs, and a null field or null
        // resource ends in a NullPointerException.
        if (resourceReadOnlyField == null) {
            Logger.debug(TAG, "read only field is empty");
        }
        if (resource == null) {
            Logger.debug(TAG, "resource is empty");
        }

        resourceReadOnlyField.setBoolean(resource, readonly);
    }


    /**
     * In MCS mode the etag and location come from the response headers, matched without regard to
     * case. Otherwise they come from a "headers" object inside the JSON, and the method returns
     * null when the JSON has no "body" object.
     */
    public static SyncResource createResourceObjectFromJson(String baseUri, JSONObject json, Date lastSyncTime, Response response) throws Exception{

        SyncResource resourceObject = null;

        if( SynchronizerWorkerManager.getManager().getSynchronizerWorker() != null &&
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode())
        {
            // Create an MCS Resource Object Item
            String etag = getHeaderValue(response.getHeaders(), TAG_ETAG);
            String location = getHeaderValue(response.getHeaders(), TAG_LOCATION);
            // We need to resolve the URL to the actual URL
            if (location == null)
                // When the location header is empty, we want to use the URI of the original request
                location = response.getRequestUri();

            // The resolved location becomes the resource URI, and the full response header map is
            // copied into the resource.
            resourceObject = StorageResourceHelper.createMcsResourceObjectFromJSon(json, etag, StorageResourceHelper.getPathFromLocation(baseUri, location), lastSyncTime, response.getHeaders());
        }
        else {
            // Create a non-MCS Resource Object
            JSONObject content = json.optJSONObject(TAG_CONTENT);
            if (content != null) {
                resourceObject = new SyncResource(ResourceType.ITEM);

                JSONObject header = json.getJSONObject(TAG_HEADER);
                // optString returns an empty string when there is no etag, so the etag is set to
                // "" rather than left unset.
                String etag = header.optString(TAG_ETAG);
                resourceObject.setETag(etag);

                // getString throws when the headers object has no "Location" entry.
                String location = StorageResourceHelper.getPathFromLocation(baseUri, header.getString(TAG_LOCATION));
                resourceObject.setUri(location);

                resourceObject.setLastSyncTime(lastSyncTime);

                // carry over the headers
                Iterator iter = header.keys();
                while(iter.hasNext()){
                    String headerName = (String)iter.next();
                    // Every header value is stored as its toString text, including non-string JSON
                    // values.
                    resourceObject.getHeaders().put(headerName, header.get(headerName).toString());
                }

                resourceReadOnlyField.setBoolean(resourceObject, true);
            }
        }

        return resourceObject;
    }

    /**
     * Response headers are read as a map of name to List, and only the first element of each list
     * is kept. The etag is stored under "ETag" before the copy, so a response header with that
     * exact key overwrites it.
     */
    public static SyncResource createResourceCollectionFromResponse(String uri, Date lastSyncTime, Response response) throws Exception {
        SyncResource resourceCollection = new SyncResource(ResourceType.COLLECTION);
        resourceCollection.setLastSyncTime(lastSyncTime);
        resourceCollection.setUri(uri);

        Map headers = response.getHeaders();

        String etag = getHeaderValue(headers, TAG_ETAG);
        if (etag != null && etag.length() != 0){
            resourceCollection.setETag(etag);
            // Also add the etag to the headers
            resourceCollection.getHeaders().put("ETag", etag);
        }

        // Copy the headers
        if (headers != null){
            Iterator iter = headers.keySet().iterator();
            while(iter.hasNext()){
                String headerName = (String)iter.next();
                String headerValue = ((List)headers.get(headerName)).get(0).toString();
                resourceCollection.getHeaders().put(headerName, headerValue);
            }
        }

        if (SynchronizerWorkerManager.getManager().getSynchronizerWorker() != null &&
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode()) {
            // The response provides us with the items list, the etags list, and the uris list.
            // These are parallel lists; a resource is created for each item and added to the
            // resource collection of the persistence state
            JSONObject json = (JSONObject)new JSONTokener(response.getResponseString()).nextValue();
            // The three arrays are parallel: index i of each describes the same item.
            JSONArray jsonArr = (JSONArray)json.get("items");
            JSONArray etagsArr = (JSONArray)json.get("etags");
            JSONArray urisArr = (JSONArray)json.get("uris");

            // Validate the array lengths
            if (jsonArr == null || etagsArr == null || urisArr == null  ||
                    jsonArr.length() != etagsArr.length() ||
                    jsonArr.length() != urisArr.length() ){
                // Thrown when an array is missing or the lengths differ, for example 3 items with
                // 2 etags.
                throw new IllegalArgumentException("Ther returned JSON does not contain the right items, etags and uris arrays.");
            }

            // Create the collection persistence state
            CollectionPersistenceState persistenceState = new CollectionPersistenceState();

            // Add all of the items to the collection as a resource
            for (int i=0;i<jsonArr.length(); i++){
                JSONObject obj = null;
                try{
                    obj = jsonArr.getJSONObject(i);
                }
                catch(JSONException jex){
                    // Handles items sent as JSON strings rather than objects by parsing the
                    // element's text as an object.
                    obj = new JSONObject(jsonArr.get(i).toString());
                }


                // A JSON null etag becomes a null etag, so no ETag is set. Per-item resources get
                // no headers, only their resolved URI.
                SyncResource resourceObject = createMcsResourceObjectFromJSon(obj,
                        (etagsArr.isNull(i) ? null : etagsArr.getString(i)),
                        getResourceObjectPath(urisArr.getString(i) ), lastSyncTime, null);
                persistenceState.getResourcesList().add(resourceObject);
            }
            resourceCollection.setPersistenceState(persistenceState);
        }

        return resourceCollection;
    }

    /**
     * The etag is applied after the headers are copied, so its "ETag" entry replaces any copied
     * value under that exact key. The JSON text is kept as the object persistence state's data.
     */
    private static SyncResource createMcsResourceObjectFromJSon(JSONObject json, String etag, String uri, Date lastSyncTime, Map headers) throws Exception {

        SyncResource resourceObject = new SyncResource(ResourceType.ITEM);

        resourceObject.setUri(uri);

        resourceObject.setLastSyncTime(lastSyncTime);

        // carry over the headers
        if (headers != null) {
            Iterator iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String headerName = (String) iter.next();
                String headerValue = null;
                // A header value may be a List, whose first element is kept, or a plain String.
                if (headers.get(headerName) instanceof List)
                    headerValue = ((List) headers.get(headerName)).get(0).toString();
                else
                    headerValue = (String) headers.get(headerName);
                resourceObject.getHeaders().put(headerName, headerValue);
            }
        }

        if (etag != null && etag.length() != 0){
            resourceObject.setETag(etag);
            // Also add the etag to the headers
            resourceObject.getHeaders().put("ETag", etag);
        }

        ObjectPersistenceState persistenceState = new ObjectPersistenceState();
        persistenceState.setData(json.toString());
        resourceObject.setPersistenceState(persistenceState);

        resourceReadOnlyField.setBoolean(resourceObject, true);

        return resourceObject;
    }

    /*
        This takes an argument baseUri which at the least will have the hostname and the relative
        path of the resource.
         */
    public static String getPathFromLocation(String baseUri, String location){
        if (location.startsWith(baseUri)){
            return location;
        }
        else {
            if (location.startsWith("/"))
                location = location.substring(1);

            if (baseUri.endsWith("/"))
                return baseUri+location;
            else
                return (baseUri + "/" + location );
        }

    }

    /*
         Copy headers from the headers map to the resource
      */
    public static void copyHeadersToResource(Map headers, SyncResource resource){
        // Empty or null header names are skipped. A List value contributes only its first element,
        // which must be a String or the cast fails.
        Iterator iter = headers.keySet().iterator();
        while(iter.hasNext()){
            String header = (String)iter.next();

            if (header != null && header.length() != 0){
                String value = null;
                if (headers.get(header) instanceof List)
                    value = ((String)((List)headers.get(header)).get(0));
                else
                    value = ((String)headers.get(header));
                resource.getHeaders().put(header, value);
            }
        }

    }

    /**
     * Returns the value of the first name in iteration order that matches without regard to case,
     * or null when none matches.
     */
    private static String getHeaderValue(Map headers, String name){
        //Parse through the map headers
        Iterator iter = headers.keySet().iterator();
        while (iter.hasNext()){
            String headerName = (String)iter.next();

            // compareToIgnoreCase lets "etag" match "ETag" and "location" match "Location".
            if (headerName != null && (headerName.compareToIgnoreCase(name) == 0)){
                if (headers.get(headerName) instanceof List)
                    return ((List)headers.get(headerName)).get(0).toString();
                else
                    return (String)headers.get(headerName);
            }
        }
        return null;
    }


    private static String getResourceObjectPath(String path){
        if (!path.startsWith("http://") && !path.startsWith("https")) {
            String baseUri = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getBaseURL();
            if (baseUri.endsWith("/")) baseUri = baseUri.substring(0, baseUri.length() - 1);
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return (baseUri + path);
        }
        return path;
    }


}
