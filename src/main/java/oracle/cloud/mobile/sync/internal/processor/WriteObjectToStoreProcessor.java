/*
 * Writes one fetched object resource into SyncStore. It is stored as a plain resource, or, when
 * mobile endpoint parameters are set, as a typed mobile object with properties built from its JSON
 * body. Instances share a static URI-to-processor map and URI queue. enqueue records the
 * processor, replacing a pending one for the same URI, and schedules a task that runs whichever
 * processor is at the head. execute can also be called directly, as the collection writer does for
 * each member. Either way, its finally block drops the head entry and schedules again while
 * entries remain.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObject;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;

import org.json.JSONObject;

/** Worker class to write an Object to SyncStore
 *
 */
public class WriteObjectToStoreProcessor extends AbstractProcessor{

  private static String TAG = WriteObjectToStoreProcessor.class.getName().substring(WriteObjectToStoreProcessor.class.getPackage().getName().length() + 1);

  private SyncResource cloudObject;
  private String filePath;
  private Date date;
  private Response response;
  private AbstractHandler handler;

  private static HashMap processors=new HashMap();
  private static ArrayList processorQueue=new ArrayList();
  /**
   * When null, execute uses the plain save path. It is set through addEndpointParameters before
   * execute to store the object as a mobile object.
   */
  private MobileEndPointParameters endPointParameters;

  public WriteObjectToStoreProcessor(SyncResource rObject, String path, Response response, Date date, AbstractHandler handler) {
    cloudObject = rObject;
    filePath=path;
    this.date=date;
    this.response=response;
    this.handler=handler;
  }

  public void addEndpointParameters(MobileEndPointParameters endPointParameters){
  this.endPointParameters = endPointParameters;
  }

  public void enqueue() {
    if(!processors.containsKey(cloudObject.getUri())) {
      processorQueue.add(cloudObject.getUri());
    }
    processors.put(cloudObject.getUri(),this);
    schedule();
 }

  public void execute() throws Exception{

    try {
      SyncResource clonedResource=cloudObject.cloneForWrite();
      handler.applyPolicyToResource(clonedResource, response, date);
      SyncStore syncStore=SyncStoreManager.getManager().getSyncStore();
      SyncResource cachedCollection = syncStore.loadResource(filePath);
      // In both branches, filePath decides whether the object goes into a stored collection at
      // that path or is saved on its own. A path that is missing or is not a collection means on
      // its own.
      if (endPointParameters == null){
          if (cachedCollection != null && cachedCollection.getResourceType() == ResourceType.COLLECTION) {
            syncStore.saveResourceToCollection(clonedResource, filePath);
          } else {
            syncStore.saveResource(clonedResource);
          }
      }
      //Save the cloudObject to MobileEndpoint Object
      else{
        List<SyncResource> resourceList=new ArrayList<>();
        resourceList.add(clonedResource);
        List<Map<String,Object>> properties=new ArrayList<>();
        // Properties are built from cloudObject's own data stream, not from the clone. The
        // one-entry lists pair the clone with those properties by index.
        properties.add(getCustomObjectData());
      if (cachedCollection != null && cachedCollection.getResourceType() == ResourceType.COLLECTION) {
          syncStore.saveResources(resourceList,endPointParameters.getMobileObjectName(),properties,filePath);
        } else {
          // A null collection path saves the mobile object outside any collection.
          syncStore.saveResources(resourceList,endPointParameters.getMobileObjectName(),properties,null);
        }
      }
    } finally {
      // Removes the head of the queue on the assumption that the finishing processor was the one
      // taken from the head. A processor run directly whose URI was never enqueued leaves both
      // structures untouched.
      if (processors.containsKey(cloudObject.getUri())) {
        processors.remove(cloudObject.getUri());
        if (processorQueue.size() > 0)
          processorQueue.remove(0);
      }
      if (processors.size() != 0) {
        schedule();
      }
    }
  }

  private void schedule() {

    SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(new Runnable() {
          @Override
          public void run() {
            try {
              String uri = (String)processorQueue.get(0);
              if (processors.get(uri) != null)
                ((WriteObjectToStoreProcessor)processors.get(uri)).execute();
            } catch (Exception e) {
              Logger.error(TAG,"Exception performing operation!", e);
            }
          }
      });
  }

  /*
   *Builds the mobile object's properties from the JSON data of the resource
   */
  private Map<String,Object> getCustomObjectData() throws Exception{
    String metaData = readContentFromStream(cloudObject.getDataStream());
    JSONObject jsonObject=new JSONObject(metaData);
    // The type is created by reflection, so it needs an accessible no-argument constructor.
    // Otherwise newInstance throws, and execute throws with it.
    Class classType=endPointParameters.getMobileObjectType();
    MobileObject mobileObject=(MobileObject)classType.newInstance();
    mobileObject.initialize(cloudObject,null,jsonObject);
    Map<String,Object> properties=new HashMap<>();
    mobileObject.populateProperties(properties);
    return properties;
  }

  /*
  * Reads the whole inputStream into a string
  *
  */
  private String readContentFromStream(InputStream inputStream){
    // Reads in 2048-byte chunks until read returns -1. On IOException the stack trace is printed
    // and whatever was read so far is returned. toString decodes the bytes with the platform
    // default charset.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    byte[] buff = new byte[2048];
    int bytesRead = 0;
    try {
      while ((bytesRead = inputStream.read(buff)) != -1) {
        outputStream.write(buff, 0, bytesRead);
      }
      outputStream.flush();
    }catch(IOException e){
      e.printStackTrace();
    }
    return outputStream.toString();
  }
}
