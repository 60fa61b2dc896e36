/*
 * Base type for the persistence state stored with a sync resource. It holds the request URI, the
 * request headers and the mobile object and endpoint names. toString writes these to a JSON
 * string, and the String and JSONObject constructors read them back through init. Subclasses add
 * their own fields through saveToJson and loadFromJson, and supply a fresh instance for
 * cloneForWrite. Parse and write errors are printed and swallowed, so a bad input gives partly
 * empty state rather than an exception.
 */
package oracle.cloud.mobile.sync.internal.handlers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.rest.Request;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncPersistenceState {

    /**
     * These key names are shared by toString and init, so renaming one breaks reading of strings
     * already stored.
     */
    private final String RequestHeadersKey = "requestHeaders";
    private final String RequestContentHeadersKey = "requestContentHeaders";
    private final String MobileObjectNameKey = "mobileObjectName";
    private final String MobileObjectTypeKey = "mobileObjectType";
    private final String MobileEndpointNameKey = "mobileEndpointName";
    private final String MobileEndpointPathKey = "mobileEndpointPath";
    private final String RequestUriKey = "requestUri";

    private String requestUri;
    private Map<String,String> requestHeaders;
    private Map<String,String> requestContentHeaders;
    private String mobileObjectType;
    private String mobileObjectName;
    private String mobileEndpointName;
    private String mobileEndpointPath;

    /**
     * Set only by the String constructor, to the exact text it was given.
     */
    protected String persistanceString;

    /**
     * The request is ignored; every field starts as null.
     */
    public SyncPersistenceState(Request request) {
    }

    public SyncPersistenceState(String persistenceState) {
        // A null or empty string leaves every field null. A parse error is printed, and parsing
        // stops at the point of failure.
        if (persistenceState != null && !persistenceState.isEmpty()){
            persistanceString = persistenceState;
            try {
                JSONObject jsonObject = new JSONObject(persistenceState);
                init(jsonObject);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public SyncPersistenceState() {
    }

    public SyncPersistenceState(JSONObject jsonObject) {
        // Called from subclass constructors, so loadFromJson runs before the subclass's own field
        // initialisers.
        init(jsonObject);
    }

    public void setRequestHeader(Map<String, String> requestHeaders) {
        // Copies the map, so later changes by the caller don't leak in; a null argument fails in
        // putAll.
        this.requestHeaders = new HashMap<>();
        this.requestHeaders.putAll(requestHeaders);
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }


    private void init(JSONObject jsonObject) {
        try {
            // A missing key becomes null. Because toString's null values are dropped by
            // JSONObject.put, a null field written out comes back as null.
            requestUri = jsonObject.has(RequestUriKey)? jsonObject.getString(RequestUriKey) : null;
            mobileObjectType = jsonObject.has(MobileObjectTypeKey) ? jsonObject.getString(MobileObjectTypeKey) : null;
            mobileObjectName = jsonObject.has(MobileObjectNameKey) ? jsonObject.getString(MobileObjectNameKey): null;
            mobileEndpointName = jsonObject.has(MobileEndpointNameKey) ? jsonObject.getString(MobileEndpointNameKey): null;
            mobileEndpointPath = jsonObject.has(MobileEndpointPathKey) ? jsonObject.getString(MobileEndpointPathKey): null;
            requestHeaders = jsonObject.has(RequestHeadersKey) ? getHeadersFromJSONObject(jsonObject.getJSONObject(RequestHeadersKey)): null;
            // Runs during the superclass constructor. A subclass field given an initialiser would
            // be assigned after this, overwriting what loadFromJson read.
            loadFromJson(jsonObject);

        }catch (Exception e){
            // Any failure leaves the fields after the failing key unset.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RequestUriKey, this.requestUri);
            jsonObject.put(MobileObjectTypeKey, this.mobileObjectType);
            jsonObject.put(MobileObjectNameKey, this.mobileObjectName);
            jsonObject.put(MobileEndpointNameKey, this.mobileEndpointName);
            jsonObject.put(MobileEndpointPathKey, this.mobileEndpointPath);
            // Headers are always written, as {} when null, so a null map comes back after a round
            // trip as an empty map.
            jsonObject.put(RequestHeadersKey, createJSONFromMap(this.requestHeaders));
            saveToJson(jsonObject);
            return jsonObject.toString();

        }catch (JSONException e){
            e.printStackTrace();
            // Callers get null instead of a string when writing fails.
            return null;
        }

    }

    private Map<String, String> getHeadersFromJSONObject(JSONObject object) throws JSONException {

        Map<String,String> map = new HashMap<>();
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is read as a string.
            String value = object.getString(key);
            map.put(key,value);
        }
        return map;
    }

    private JSONObject createJSONFromMap(Map<String, String> map) throws JSONException {

        JSONObject object = new JSONObject();
        if (map != null) {
            for (String key: map.keySet()) {
                // put returns the same object, so this reassignment keeps one instance.
                object = object.put(key,map.get(key));
            }
        }

        return object;
    }

    public abstract InputStream getDataStream();

    protected abstract void saveToJson(JSONObject json);

    protected abstract void loadFromJson(JSONObject json);

    protected abstract SyncPersistenceState createPersistenceStateForClone();


    /**
     * The subclass builds the copy with its own fields, then the base fields are copied onto it.
     * persistanceString and requestContentHeaders are not copied, and the headers go into a new
     * map.
     */
    public SyncPersistenceState cloneForWrite() {
        SyncPersistenceState persistenceState = createPersistenceStateForClone();
        persistenceState.setMobileEndpointName(this.mobileEndpointName);
        persistenceState.setMobileEndpointPath(this.mobileEndpointPath);
        persistenceState.setRequestUri(this.requestUri);
        persistenceState.setMobileObjectName(this.mobileObjectName);
        persistenceState.setMobileObjectType(this.mobileObjectType);
        if (this.requestHeaders != null) {
            persistenceState.setRequestHeader(new HashMap<>(this.requestHeaders));
        }
        return persistenceState;
    }



    /**
     * These setters are private and used only by cloneForWrite to fill the copy.
     */
    private void setMobileObjectName(String mobileObjectName) {
        this.mobileObjectName = mobileObjectName;
    }

    private void setMobileObjectType(String mobileObjectType) {
        this.mobileObjectType = mobileObjectType;
    }

    private void setMobileEndpointName(String mobileEndpointName) {
        this.mobileEndpointName = mobileEndpointName;
    }

    private void setMobileEndpointPath(String mobileEndpointPath) {
        this.mobileEndpointPath = mobileEndpointPath;
    }

    private void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

}
