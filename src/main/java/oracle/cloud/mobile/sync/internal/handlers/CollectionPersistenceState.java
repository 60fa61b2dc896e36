/*
 * Holds a collection's member resources in memory and turns them into one JSON document on demand.
 * getDataStream serializes each member's data, URI and ETag into the parallel arrays "items",
 * "uris" and "etags", all at the same index. A clone receives its own copy of the member list, and
 * the JSON persistence hooks read and write nothing.
 */
package oracle.cloud.mobile.sync.internal.handlers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.sync.internal.store.SyncResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionPersistenceState extends SyncPersistenceState {

  protected static final String DataKey = "Content";
  private List<SyncResource>  resources;
  /**
   * Bytes from the most recent getDataStream call, overwritten on each call.
   */
  private byte[] responseData;

  public CollectionPersistenceState(String persistenceState) {
    super(persistenceState);
    this.resources = new ArrayList<SyncResource>();
  }

  public CollectionPersistenceState() {
    this.resources = new ArrayList<SyncResource>();
  }

  @Override
  protected void saveToJson(JSONObject json) {

  }

  @Override
  protected void loadFromJson(JSONObject json) {

  }

  @Override
  protected SyncPersistenceState createPersistenceStateForClone() {
    CollectionPersistenceState clonedPersistanceState = new CollectionPersistenceState();
    clonedPersistanceState.setResourcesList(getResourcesList());
    return clonedPersistanceState;
  }

  public void setResourcesList(List<SyncResource>  list) {
    // Copies the list, so later changes to the caller's list do not affect this state. A null list
    // makes the ArrayList constructor throw.
    this.resources = new ArrayList<SyncResource>(list);
  }

  public List<SyncResource>  getResourcesList() {
    // Returns the internal list itself, so changes made through it change this state.
    return this.resources;
  }

  @Override
  public InputStream getDataStream() {
    // The response data is rebuilt on every call from the current members. A failure reaches
    // the caller instead of an earlier call's data or no data.
    try {
      prepareResponseData();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    return new ByteArrayInputStream(responseData);
  }


  private void prepareResponseData() throws Exception {
    JSONObject jsonData = new JSONObject();
    JSONArray items = new JSONArray();
    JSONArray uris = new JSONArray();
    JSONArray etags = new JSONArray();

    for (SyncResource resource : resources) {
      // Each member's data stream is read fully and must contain a JSON object. Otherwise
      // JSONObject throws, and getDataStream rethrows the exception as a RuntimeException.
      items.put(new JSONObject(convertToString(resource.getDataStream())));
      uris.put(resource.getUri());
      etags.put(resource.getETag());
    }

    jsonData.put("items", items);
    jsonData.put("uris", uris);
    jsonData.put("etags", etags);

    // getBytes uses the platform default charset.
    responseData = jsonData.toString().getBytes();
  }

  /**
   * Convert input stream to string
   *
   * @param inputStream  input stream
   * @return             String version of the input
   * @throws Exception
   */
  private String convertToString(InputStream inputStream) throws Exception {
    OutputStream  outputStream      = new ByteArrayOutputStream();
    byte[]        data              = new byte[1024];
    int           count;

    // Reads in 1024-byte chunks until end of stream. The stream is not closed here, and toString
    // decodes using the default charset.
    while ((count = inputStream.read(data)) != -1) {
      outputStream.write(data, 0, count);
    }
    return outputStream.toString();
  }
}
