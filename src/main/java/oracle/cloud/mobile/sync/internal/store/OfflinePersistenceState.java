/*
 * Holds the data of a request saved for offline replay: a header map plus either inline content or
 * a file path. It round-trips through a JSON string, where saveToJson writes the "headers",
 * "content" and "filePath" keys and the string constructor reads them back. getDataStream turns
 * the stored body into an InputStream, and cloneForWrite copies the state for a new write.
 */
package oracle.cloud.mobile.sync.internal.store;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflinePersistenceState {

    private final String TAG                   = OfflinePersistenceState.class.getSimpleName();

    private final String HeadersKey            = "headers";

    private final String ContentKey            = "content";

    private final String FilePathKey           = "filePath";

    /**
     * Starts as an empty map, so the single-header setter works on a new instance without setting
     * a map first.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    private String       content;
    private String       filePath;

    public OfflinePersistenceState() {
    }

    /**
     * The "headers" object is required, so a missing one throws a JSONException that is caught,
     * leaving content and filePath null. Headers copied before a failure stay in the map.
     */
    public OfflinePersistenceState(String offlinePersistenceStateString) {
        try {
            JSONObject jsonObject = new JSONObject(offlinePersistenceStateString);

            JSONObject headersObject = jsonObject.getJSONObject(HeadersKey);

            Iterator<String> keys = headersObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = headersObject.getString(key);

                this.setRequestHeaders(key, value);
            }
            // A missing "content" or "filePath" key leaves the field null rather than failing.
            this.content = jsonObject.has(ContentKey)    ? jsonObject.getString(ContentKey) : null;
            this.filePath = jsonObject.has(FilePathKey) ? jsonObject.getString(FilePathKey) : null;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRequestHeaders(String key, String value) {
        this.requestHeaders.put(key, value);
    }

    public void setRequestHeaders(Map<String, String> headers) {
        // Stores the given map itself, so later puts through the single-header setter write into
        // the caller's map.
        this.requestHeaders = headers;
    }

    public Map getRequestHeaders() {
        return requestHeaders;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * With org.json, a null content or path leaves that key out of the output, which the string
     * constructor reads back as null.
     */
    public String saveToJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        JSONObject jsonHeaders = new JSONObject();
        Iterator i = this.requestHeaders.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String value = this.requestHeaders.get(key);
            jsonHeaders.put(key, value);
        }
        jsonObject.put(HeadersKey, jsonHeaders);
        jsonObject.put(ContentKey, this.content);
        jsonObject.put(FilePathKey, this.filePath);

        return jsonObject.toString();
    }

    /**
     * A non-empty file path wins over content. The result is null when both are null or empty, or
     * when opening the file fails.
     */
    public InputStream getDataStream() {
        try {
            if (this.filePath != null && this.filePath.length() > 0) {
                return new FileInputStream(this.filePath);
            }
            else if (this.content != null && this.content.length() > 0) {
                // String.getBytes uses the platform default charset.
                return new ByteArrayInputStream(this.content.getBytes());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public OfflinePersistenceState cloneForWrite() {
        OfflinePersistenceState state = new OfflinePersistenceState();
        state.setContent(this.content);
        state.setFilePath(this.filePath);
        // The clone gets the same header map object, not a copy, so header changes show up in both
        // states.
        state.setRequestHeaders(this.requestHeaders);
        return state;
    }
}
