/*
 * Holds the local file path of a file resource, saving and loading it under the "fileName" JSON
 * key through the base class's hooks. getDataStream serves the file's contents, using the
 * decrypted bytes when decryption yields any and the raw file otherwise.
 */
package oracle.cloud.mobile.sync.internal.handlers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import oracle.cloud.mobile.sync.internal.SyncFileEncryption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the meta data associated to the persisted state of a file based resource,
 * namely the path of the local file.
 *
 */
public class FilePersistenceState extends SyncPersistenceState {

  /**
   * Must match the literal "fileName" key FileHandler writes into the JSON it passes to the JSON
   * constructor.
   */
  protected final	static String FileNameKey = "fileName";
  
  // define the local file name and its location
  private String fileName;

  public FilePersistenceState(String persistenceState) {
    super(persistenceState);
  }
  
  public FilePersistenceState(JSONObject jsonObject) {
    super(jsonObject);
  }
  
  public FilePersistenceState() {
    super();
  }

  @Override
  protected void saveToJson(JSONObject json) {
    try {
      json.put(FileNameKey, fileName);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void loadFromJson(JSONObject json) {
    try {
      if (json.has(FileNameKey))
      {
        // With the key absent, fileName stays null and getDataStream returns null.
        fileName = json.getString(FileNameKey);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  @Override
  protected SyncPersistenceState createPersistenceStateForClone() {
    FilePersistenceState clonedPersistanceState = new FilePersistenceState();
    // The clone holds the same path, so both point at one file on disk.
    clonedPersistanceState.setFilePath(fileName);
    return clonedPersistanceState;
  }

  public void setFilePath(String filePath) {
    fileName = filePath;
  }

  public String getFilePath() {
    return fileName;
  }
  
  @Override
  public InputStream getDataStream(){
    try
    {
      if (fileName == null)
      {
        return null;
      }
      // A null result means the file is read as stored.
      byte[] data = SyncFileEncryption.decryptFile(fileName);
      if (data != null)
      {
        return new ByteArrayInputStream(data);
      }
      else
      {
        return new  FileInputStream(fileName);
      }
      
      
    } catch ( Exception e)
    {
      // Any failure, such as a missing file, is printed and ends in a null stream.
      e.printStackTrace();
    }
    
    return null;
  }

}
