/*
 * Writes one downloaded file resource into SyncStore, then removes the file that the previous
 * cached copy pointed to. Like the other write processors, it keeps a static URI-to-processor map
 * and a URI queue shared by all instances. enqueue records the processor, replacing any pending
 * one for the same URI, and always schedules a task. Each task executes the processor for the URI
 * at the head of the queue. That processor's finally block removes the head and schedules again
 * while entries remain. Old files are deleted later on the lazy scheduler at minimum thread
 * priority, and only for copies with no pending offline updates.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;

/** Worker class to write a FileSyncResource to SyncStore
 * 
 *
 */
public class WriteFileToStoreProcessor extends AbstractProcessor{
    
    private static String TAG = WriteFileToStoreProcessor.class.getName().substring(WriteFileToStoreProcessor.class.getPackage().getName().length() + 1);
    
    private SyncResource cloudObject;
    private String filePath;
    private Date date;
    private Response response;
    private AbstractHandler handler;
    
    /**
     * Shared across instances: maps a URI to the latest processor enqueued for it. A later enqueue
     * for the same URI replaces the earlier one before it runs.
     */
    private static HashMap processors=new HashMap();
    /**
     * URIs in enqueue order, each listed once while pending. Every scheduled task runs the head.
     */
    private static ArrayList processorQueue=new ArrayList();
    
    
    public WriteFileToStoreProcessor(SyncResource rFile, String path, Response response, Date date, AbstractHandler handler) {
        cloudObject = rFile;
        filePath=path;
        this.date=date;
        this.response=response;
        this.handler=handler;
    }
    public void enqueue() {
        if(!processors.containsKey(cloudObject.getUri())) {
            processorQueue.add(cloudObject.getUri());
        }
        processors.put(cloudObject.getUri(),this);
        // Unlike the collection processor, this schedules a task on every enqueue, so more tasks
        // than queue entries can be pending. A task that runs after the queue has drained gets an
        // IndexOutOfBoundsException from get(0), which its catch logs.
        schedule();
    }
    
    public void execute() throws Exception{
        
        try {
            // The cached copy is read before the save, while the store still holds the old record
            // and its file path.
            SyncResource cachedObject = SyncStoreManager.getManager().getSyncStore().loadResource(cloudObject.getUri());
        
            // The policy is applied to the clone returned by cloneForWrite, and the clone is what
            // gets saved.
            SyncResource clonedResource=cloudObject.cloneForWrite();
            handler.applyPolicyToResource(clonedResource, response, date);
            Logger.debug(TAG,"Write resourceFile "+clonedResource.getUri()+" to database");
            SyncResource cachedCollection = SyncStoreManager.getManager().getSyncStore().loadResource(filePath);
            // filePath names the parent. If it resolves to a stored collection, the file is saved
            // as a member of it. Otherwise it is saved on its own, including when nothing is
            // stored at that path.
            if (cachedCollection != null && cachedCollection.getResourceType() == ResourceType.COLLECTION) {
                SyncStoreManager.getManager().getSyncStore().saveResourceToCollection(clonedResource, filePath);
            } else {
                SyncStoreManager.getManager().getSyncStore().saveResource(clonedResource);
            }
        
            //delete the previously cached file in the background
            if (cachedObject != null ) {
                // Deletion runs later on the lazy scheduler, after the new record has already been
                // saved. Only a copy that existed before this write can leave an old file behind.
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().getLazyScheduler().schedule(
                                                                                                           new Runnable() {
                                                                                                               @Override
                                                                                                               public void run() {
                                                                                                                   try {
                                                                                                                       Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                                                                                                                       //only delete the old file if it has no pending offline updates
                                                                                                                       if (cachedObject.getOfflineState() == OfflineState.NoOfflineUpdates) {
                                                                                                                           // For a non-file resource, getResourceFilePath
                                                                                                                           // returns an empty path and new File("").exists() is
                                                                                                                           // false, so nothing is deleted.
                                                                                                                           File oldFile = new File(getResourceFilePath(cachedObject));
                                                                                                                           if (oldFile.exists()) {
                                                                                                                               // A failed delete is only logged. The old file stays
                                                                                                                               // on disk and the saved record is not affected.
                                                                                                                               if (oldFile.delete() ) {
                                                                                                                                   Logger.debug(TAG, oldFile.getName() + " is old and deleted!");
                                                                                                                               } else {
                                                                                                                                   Logger.error(TAG, oldFile.getName() + " is old but couldn't be deleted!");
                                                                                                                               }
                                                                                                                           }
                                                                                                                       }
                                                                                                                   } catch (Exception ex) {
                                                                                                                       Logger.error(TAG, "Exception deleting old file!", ex);
                                                                                                                   }
                                                                                                               }
                                                                                                           }
                 );
            }
        } finally {
            // Drops this URI from the map and the head from the queue. This assumes this processor
            // was at the head when its task picked it.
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
                          ((WriteFileToStoreProcessor)processors.get(uri)).execute();
                  } catch (Exception e) {
                      Logger.error(TAG,"Exception performing operation!", e);
                  }
              }
          }
             );
        
    }
    /**
     * helper method to extract the file path from a file resource type
     */
    private String getResourceFilePath(SyncResource resource){
        // Non-file resources yield an empty string, which the deletion step treats as a file that
        // does not exist. The cast below holds only for FILE resources, which carry a
        // FilePersistenceState.
        if(resource.getResourceType()!=ResourceType.FILE){
            return "";
        }
        FilePersistenceState persistenceState=(FilePersistenceState)resource.getPersistenceState();
        return persistenceState.getFilePath();
        }

}
