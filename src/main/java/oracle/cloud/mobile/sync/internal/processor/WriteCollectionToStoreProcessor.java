/*
 * Writes a fetched collection and its member resources into SyncStore, one collection at a time.
 * enqueue records the processor in static state shared by all instances. That state is a map from
 * collection URI to the latest processor and a queue of URIs in arrival order. A task is scheduled
 * only when nothing is pending. Each task runs the processor for the URI at the head of the queue.
 * execute replaces the stored collection, then writes each member unless the cached copy is at
 * least as new. Its finally block removes the entry and schedules the next task.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.handlers.CollectionHandler;
import oracle.cloud.mobile.sync.internal.handlers.CollectionPersistenceState;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;

/** Worker class to write collection change to db
 * 
 *
 */
public class WriteCollectionToStoreProcessor extends AbstractProcessor {

      private static String TAG =
        WriteCollectionToStoreProcessor.class.getName().substring
         (WriteCollectionToStoreProcessor.class.getPackage().getName().length() + 1);
      
      private SyncResource collection;
      private String baseUri;
      private Date date;
      private String path;
      private Response response;
      private CollectionHandler handler;
      private boolean collectionNeedsLazyDeserialization;
      /**
       * Makes the delete and save of the collection happen once per instance, even if execute runs
       * again on it.
       */
      private boolean storedCollectionCleared=false;
      private static int BatchSize=10;
      /**
       * Shared by every instance: maps a URI to the processor most recently enqueued for it.
       */
      private static HashMap processors=new HashMap();
      /**
       * URIs in enqueue order, each listed once while its processor is pending. The head is the
       * one the next task runs.
       */
      private static ArrayList processorQueue=new ArrayList();
      private MobileEndPointParameters endPointParameters;
      
      public WriteCollectionToStoreProcessor(SyncResource collection, String baseUri, Date date, String path, Response response,
        CollectionHandler handler,  boolean collectionNeedsLazyDeserialization) {
          this.collection=collection;
          this.baseUri=baseUri;
          this.date=date;
          this.path=path;
          this.response=response;
          this.handler=handler;
          this.collectionNeedsLazyDeserialization=collectionNeedsLazyDeserialization;
      }

    public void addEndpointParameters(MobileEndPointParameters endPointParameters){
    this.endPointParameters = endPointParameters;
    }
  
 
      public void enqueue() {
        boolean schedule=false;
        // A non-empty map means a task chain is already pending, and that chain's finally block
        // will schedule the next task. So a new task is scheduled only when the map starts out
        // empty.
        if(processors.size()==0) {
          schedule=true;
        }
        // Enqueuing A and then B for the same URI before either runs leaves the URI in the queue
        // once, with the map pointing at B. B runs and A never does.
        if(!processors.containsKey(collection.getUri())) {
          processorQueue.add(collection.getUri());
        }
        processors.put(collection.getUri(),this);
        if(schedule) {
          schedule();
       }
      }
      
      public void execute() throws Exception{
    
        try {
          if(!storedCollectionCleared) {
            // The old stored entry is deleted and the new collection saved before any member is
            // written.
            SyncStoreManager.getManager().getSyncStore().deleteResource(path);
            SyncStoreManager.getManager().getSyncStore().saveResource(collection);
          //Collection is cleared, remove it from pendingCollection
          CollectionHandler.removePendingCollection(path);
            storedCollectionCleared=true;
          }
          // Now lets add the collectionSyncResource to db
            CollectionPersistenceState persistenceState=(CollectionPersistenceState)collection.getPersistenceState();
            List cloudObjects=persistenceState.getResourcesList();
            for(int i=0;i<cloudObjects.size();i++) {
              SyncResource cloudObject=(SyncResource)cloudObjects.get(i);
              handler.applyPolicyToResource(cloudObject, response, date);
              //Check if cachedobj is newer than cloudObj, if yes then dont overwrite it with old, stale data
              SyncResource cachedObject=SyncStoreManager.getManager().getSyncStore().loadResource(cloudObject.getUri());
              // A fetch keeps the pin set on the cached copy.
              cloudObject.keepPinOf(cachedObject);
              // A cached copy is overwritten only if it is strictly older. An equal lastSyncTime
              // counts as newer and the cached copy is kept.
              if (cachedObject == null || cachedObject.getLastSyncTime().before(cloudObject.getLastSyncTime())) {
                if (endPointParameters == null) {
                  SyncStoreManager.getManager().getSyncStore().saveResourceToCollection(cloudObject, path);
                } 
                else{
                  // With endpoint parameters, the member goes through WriteObjectToStoreProcessor.
                  // It is run directly rather than enqueued, so it is written before the loop
                  // moves to the next member.
                  WriteObjectToStoreProcessor writeProcessor = new WriteObjectToStoreProcessor(cloudObject, path, response, date, handler);
                  writeProcessor.addEndpointParameters(endPointParameters);
                  writeProcessor.execute();
                }
              } else {
                Logger.info(TAG, "Not updating as the store version is newer: "+cloudObject.getUri());
              }
            }
        } finally {
            // Removes the head of the queue rather than searching for this URI. This relies on the
            // running processor being the one schedule took from the head.
            if (processors.containsKey(collection.getUri())) {
              processors.remove(collection.getUri());
              if (processorQueue.size() > 0)
                processorQueue.remove(0);
            }
            // Entries enqueued while this one ran keep the chain going. An empty map ends the
            // chain until the next enqueue.
            if(processors.size()!=0) {
              schedule();
           }
        }
        
      }
      
      private void schedule() {
        
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(
          new Runnable(){
              @Override
              public void run(){
                try{
                  // Runs whatever processor is currently registered for the head URI; a null entry
                  // is skipped. Exceptions are only logged, and only when the error level is loggable.
                  String uri=(String)processorQueue.get(0);
                  if(processors.get(uri) != null)
                  ((WriteCollectionToStoreProcessor)processors.get(uri)).execute();
                }
                catch(Exception e){
                  if (Logger.isLoaggable(Logger.ERROR)){
                    Logger.error(TAG,"Exception performing operation!",e);
                  }
                }
              }
          }
        );
        
      }

}
