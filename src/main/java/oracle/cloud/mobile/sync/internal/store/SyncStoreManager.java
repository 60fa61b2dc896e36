/*
 * Hands out the sync record store and the sync file store, each created lazily, through one
 * process-wide manager. Outside MCS mode one store of each kind is kept; in MCS mode stores are
 * kept per MBE name taken from Platform, so changing that name changes which store callers get,
 * while earlier stores stay in their maps.
 */
package oracle.cloud.mobile.sync.internal.store;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;

public class SyncStoreManager {
	
	/**
	 * Created on the first getManager call and reused afterwards.
	 */
	private static SyncStoreManager manager = null;
	
	private SyncStore nonMCSSyncStore = null;

	/**
	 * Maps each MBE name to its SyncStore; entries are never removed, so each name keeps one store
	 * for the life of the manager.
	 */
	private Map syncStoreMap = new HashMap();
	
	private SyncFileStore nonMCSSyncFileStore = null;
	
    private Map syncFileStoreMap = new HashMap();
	
	private SyncStoreManager(){}
	
	public static SyncStoreManager getManager(){
		if(manager==null){
			manager = new SyncStoreManager();
		}
		return manager;
	}
	
	public SyncStore getSyncStore(){
	    if(!Platform.getInstance().isInMCSMode()){
	        if(nonMCSSyncStore==null){
	            nonMCSSyncStore = Platform.getInstance().createSyncStore();
	        }
	        return nonMCSSyncStore;
	    }else{
	        String mbeName = Platform.getInstance().getMBEName();
	        if(!syncStoreMap.containsKey(mbeName)){
	            SyncStore syncStore = Platform.getInstance().createSyncStore();
	            syncStoreMap.put(mbeName, syncStore);	           
	        }
	        return (SyncStore)syncStoreMap.get(mbeName);
	    }
	}

	public SyncFileStore getSyncFileStore(){
	    if(!Platform.getInstance().isInMCSMode()){
	        if(nonMCSSyncFileStore==null){
	            nonMCSSyncFileStore = new SyncFileStore();
	        }
	        return nonMCSSyncFileStore;
	    }else{
	        String mbeName = Platform.getInstance().getMBEName();
	        Logger.debug("SyncStoreManager", "Getting sync file store with MBE name "+mbeName);
	        if(!syncFileStoreMap.containsKey(mbeName)){
	            SyncFileStore syncFileStore = new SyncFileStore();
	            syncFileStoreMap.put(mbeName, syncFileStore);           
	        }
	        return (SyncFileStore) syncFileStoreMap.get(mbeName);
	    }

	}
}
