/*
 * Keeps an object's raw content string as persistence state. The content is stored under the key
 * "content" next to the base class fields, and it is served back as a byte stream. The JSONObject
 * and String constructors fill it through loadFromJson, and cloneForWrite copies it through
 * createPersistenceStateForClone.
 */
package oracle.cloud.mobile.sync.internal.handlers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectPersistenceState extends SyncPersistenceState {

    private final String TAG = ObjectPersistenceState.class.getSimpleName();
    /**
     * A final field with a constant value, so it is already usable when loadFromJson runs during
     * the superclass constructor.
     */
    private final String ContentKey = "content";

    private String content;


    public ObjectPersistenceState(JSONObject jsonObject) {
        super(jsonObject);
    }

    public ObjectPersistenceState(String persistenceState) {
        super(persistenceState);
    }

    public ObjectPersistenceState() {super();}

    @Override
    protected void saveToJson(JSONObject json) {
        try {
            json.put(ContentKey,content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadFromJson(JSONObject json) {
        try {
            // A missing key throws JSONException, which is printed, and content keeps its previous
            // value, which is null right after construction.
            content = json.getString(ContentKey);
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    @Override
    protected SyncPersistenceState createPersistenceStateForClone() {
        ObjectPersistenceState persistenceState = new ObjectPersistenceState();
        // Only the content is set here; the base class copies its own fields after this returns.
        persistenceState.setData(content);
        return persistenceState;
    }

    public void setData(String content) {
        this.content = content;
    }

    public String getData() {
        return this.content;
    }


    @Override
    public InputStream getDataStream() {
        // Uses the platform default charset; content must be non-null, or getBytes throws.
        return new ByteArrayInputStream(content.getBytes());
    }

    public String getContentString() {
        return this.content;
    }



}
