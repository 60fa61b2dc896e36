/*
 * Holds one cached sync resource: its URI, type, ETag, offline and conflict states, expiration,
 * eviction, refresh and conflict policies, headers, pin settings and its persisted payload state.
 * Setters that call verifyWritable throw once the readonly flag is set, and cloneForWrite builds a
 * fresh writable copy with cloned persistence states. getDataStream reads the payload bytes from
 * the first source it finds: an explicitly set stream, then the offline state, then the synced
 * persistence state. reload fetches the stored copy for the URI through SyncStoreManager, and
 * applyWithPolicies merges the ETag, policies, headers and persistence state from another copy of
 * the same URI.
 */
package oracle.cloud.mobile.sync.internal.store;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.handlers.CollectionPersistenceState;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.handlers.ObjectPersistenceState;
import oracle.cloud.mobile.sync.internal.handlers.SyncPersistenceState;
import oracle.cloud.mobile.sync.mobileEndpoint.PinPriority;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PinState;

public class SyncResource {

    /**
     * When true, each setter that calls verifyWritable throws; copies made by cloneForWrite start
     * with it false.
     */
    private boolean readonly = false;
    
    public SyncResource(ResourceType type){
        this.resourceType = type;
    }
    
    /**
     * Leaves resourceType null, so setPersistenceStateFromString builds a file persistence state
     * unless a type is set first.
     */
    public SyncResource(){
    }
    
    public boolean hasExpired(){
        return false;
    }
    
    private void verifyWritable(){
        if (readonly){
            throw new IllegalStateException("This object is readonly, call cloneForWrite() to obtain a writable copy");
        }
    }
    
    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.verifyWritable();
        this.resourceType = resourceType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.verifyWritable();
        this.uri = uri;
    }

    public OfflineState getOfflineState() {
        return offlineState;
    }

    public void setOfflineState(OfflineState offlineState) {
        this.verifyWritable();
        this.offlineState = offlineState;
    }

    public ConflictState getConflictState() {
        return conflictState;
    }
    
    public void setConflictState(ConflictState conflictState) {
        this.verifyWritable();
        this.conflictState = conflictState;
    }
    
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.verifyWritable();
        this.eTag = eTag;
    }
    
    public void setExpirationPolicy(int expirationPolicy) {
        this.verifyWritable();
        this.expirationPolicy = expirationPolicy;
    }

    public int getExpirationPolicy() {
        return expirationPolicy;
    }
    
    public void setExpireAfter(int expireAfter){
        this.verifyWritable();
        this.expireAfter = expireAfter;
    }
    
    public int getExpireAfter(){
        return expireAfter;
    }
    
    public void setExpireAt(Date expireAt) {
        this.verifyWritable();
        this.expireAt = expireAt;
    }
    
    public Date getExpireAt() {
        return expireAt;
    }
    
    public void setEvictionPolicy(int evictionPolicy) {
        this.verifyWritable();
        this.evictionPolicy = evictionPolicy;
    }
    
    public int getEvictionPolicy() {
        return evictionPolicy;
    }
    
    public void setRefreshPolicy(int refreshPolicy) {
        this.verifyWritable();
        this.refreshPolicy = refreshPolicy;
    }

    public int getRefreshPolicy() {
        return refreshPolicy;
    }
    
    public int getConflictResolutionPolicy() {
        return conflictResolutionPolicy;
    }
    
    public void setConflictResolutionPolicy(int conflictResolutionPolicy) {
        this.conflictResolutionPolicy = conflictResolutionPolicy;
    }
    
    public void setHeaders(Map<String, String> headers) {
        this.verifyWritable();
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        // Creates an empty map on the first read so the result is not null; entries added to the
        // returned map become this resource's headers.
        if (this.headers == null) {
            this.headers = new HashMap<String, String>();
        }
        return this.headers;
    }
    
    public void setLastSyncTime(Date lastSyncTime){
        this.verifyWritable();
        this.lastSyncTime = lastSyncTime;
    }
    
    public Date getLastSyncTime(){
        return this.lastSyncTime;
    }
    
    /**
     * Picks the persistence state class from resourceType, so the type must be set before this
     * call: ITEM gives an object state, COLLECTION a collection state, and any other value, null
     * included, a file state.
     */
    public void setPersistenceStateFromString(String persistenceStateJson){
        this.verifyWritable();
        if (this.resourceType == ResourceType.ITEM){
            this.persistenceState = new ObjectPersistenceState(persistenceStateJson);
        }else if (this.resourceType == ResourceType.COLLECTION){
            this.persistenceState = new CollectionPersistenceState(persistenceStateJson);
        }else{
            this.persistenceState = new FilePersistenceState(persistenceStateJson);
        }
    }
    
    public void setPersistenceState(SyncPersistenceState syncPersistenceState){
        this.persistenceState = syncPersistenceState;
    }
    
    public SyncPersistenceState getPersistenceState(){
        return this.persistenceState;
    }
    
    /**
     * A null or empty string leaves any existing offline persistence state in place rather than
     * clearing it.
     */
    public void setOfflinePersistenceStateFromString(String offlinePersistenceStateString){
        this.verifyWritable();
        if (offlinePersistenceStateString != null && offlinePersistenceStateString.length() != 0){
            this.offlinePersistenceState = new OfflinePersistenceState(offlinePersistenceStateString);
        }
    }
    
    public void setOfflinePersistenceState(OfflinePersistenceState offlinePersistenceState){
        this.verifyWritable();
        this.offlinePersistenceState = offlinePersistenceState;
    }
    
    public OfflinePersistenceState getOfflinePersistenceState(){
        return this.offlinePersistenceState;
    }
    
    public PinState getPinState(){
        return this.pinState;
    }
    
    public void setPinState(PinState pinState){
        this.pinState = pinState;
    }
    
    public PinPriority getPinPriority(){
        return this.pinPriority;
    }
    
    public void setPinPriority(PinPriority pinPriority){
        this.pinPriority = pinPriority;
    }

    /** A fetched copy keeps the pin state and priority set on the cached one, if any. */
    public void keepPinOf(SyncResource cached){
        if (cached != null) {
            this.pinState = cached.pinState;
            this.pinPriority = cached.pinPriority;
        }
    }
    
    public void setMobileObjectName(String name){
        this.mobileObjectName = name;
    }
    
    public String getMobileObjectName(){
        return this.mobileObjectName;
    }
    
    public String getMobileObjectType(){
        return this.mobileObjectType;
    }
    
    public void setMobileObjectType(String objectType){
        this.mobileObjectType = objectType;
    }
    
    /**
     * Copies the fields through the setters into a new instance, whose readonly flag is false, so
     * those setters do not throw. Headers are passed by reference, so both copies share one map,
     * while persistence states are cloned through their own cloneForWrite. A stream set by
     * setDataStream is not carried over.
     */
    public SyncResource cloneForWrite(){
        SyncResource clonedResource = new SyncResource();
        clonedResource.setUri(this.uri);
        clonedResource.setExpireAt(this.expireAt);
        clonedResource.setConflictState(this.conflictState);
        clonedResource.setETag(this.eTag);
        clonedResource.setEvictionPolicy(this.evictionPolicy);
        clonedResource.setExpirationPolicy(this.expirationPolicy);
        clonedResource.setConflictResolutionPolicy(this.conflictResolutionPolicy);
        clonedResource.setLastSyncTime(this.lastSyncTime);
        clonedResource.setOfflineState(this.offlineState);
        clonedResource.setConflictState(this.conflictState);
        clonedResource.setResourceType(this.resourceType);
        clonedResource.setExpireAfter(this.expireAfter);
        clonedResource.setRefreshPolicy(this.refreshPolicy);
        clonedResource.setHeaders(this.headers);
        clonedResource.setPinState(this.pinState);
        clonedResource.setPinPriority(this.pinPriority);
        clonedResource.setMobileObjectName(this.mobileObjectName);
        clonedResource.setMobileObjectType(this.mobileObjectType);
        
        // A null state stays null, since there is nothing to call cloneForWrite on.
        if (this.persistenceState == null){
            clonedResource.setPersistenceState(null);
        }else{
            clonedResource.setPersistenceState(this.persistenceState.cloneForWrite());
        }
        
        if (this.offlinePersistenceState == null){
            clonedResource.setOfflinePersistenceState(null);
        }else{
            clonedResource.setOfflinePersistenceState(this.offlinePersistenceState.cloneForWrite());
        }
        
        return clonedResource;
    }
    
    /**
     * A stream set through setDataStream wins, then the offline persistence state's stream when it
     * has one, then the synced persistence state; with no persistence state the result is an empty
     * stream rather than null.
     */
    public InputStream getDataStream(){
        if (this.inputStream != null){
            return this.inputStream;
        }
        
        if (this.offlinePersistenceState != null && this.offlinePersistenceState.getDataStream() != null){
            return this.offlinePersistenceState.getDataStream();
        }
        if (this.persistenceState == null){
            return new ByteArrayInputStream((new byte[0]));
        }
        return this.persistenceState.getDataStream();
    }
    
    /**
     * Reads the stored copy for this URI from whichever store the manager returns for the current
     * mode; any exception is printed and becomes a null result, so callers must handle null.
     */
    public SyncResource reload(){
        try{
            return SyncStoreManager.getManager().getSyncStore().loadResource(this.uri);
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * getDataStream returns this stream as is, ahead of both persistence states, until it is
     * replaced.
     */
    public void setDataStream(InputStream inputStream){
        this.inputStream = inputStream;
    }
    
    /**
     * Merges metadata from another copy of the same resource, and changes nothing when the URIs
     * differ. Only the ETag, the five int settings below, the headers and the persistence state
     * are taken; URI, type, offline and conflict states, expiry date, last sync time, pins and
     * offline persistence state stay as they were.
     */
    public void applyWithPolicies(SyncResource sr){
        if (!this.uri.equals(sr.getUri())){
            return;
        }
        
        this.eTag = sr.getETag();
        this.evictionPolicy = sr.getEvictionPolicy();
        this.expirationPolicy = sr.getExpirationPolicy();
        this.refreshPolicy = sr.getRefreshPolicy();
        this.conflictResolutionPolicy = sr.getConflictResolutionPolicy();
        this.expireAfter = sr.getExpireAfter();
        
        //Copy map attributes
        this.headers = new HashMap(sr.getHeaders());
        
        // Cloned so this resource does not share persistence state with sr; a missing state stays
        // missing, as in cloneForWrite.
        this.persistenceState = sr.getPersistenceState() == null ? null : sr.getPersistenceState().cloneForWrite();
    }
    
    /**
     * Builds a new SyncPolicy from the expiration, expire-after, conflict resolution and eviction
     * settings; the refresh policy is not part of it.
     */
    public SyncPolicy getSyncPolicy(){
        SyncPolicy syncPolicy = new SyncPolicy();
        syncPolicy.setExpirationPolicy(this.getExpirationPolicy());
        syncPolicy.setExpireAfter(this.getExpireAfter());
        syncPolicy.setConflictResolutionPolicy(this.getConflictResolutionPolicy());
        syncPolicy.setEvictionPolicy(this.getEvictionPolicy());
        return syncPolicy;
    }
    
    private ResourceType resourceType;

    private String uri;

    /**
     * A new resource starts with no offline updates and no conflicts until a setter or a clone
     * changes them.
     */
    private OfflineState offlineState = OfflineState.NoOfflineUpdates;

    private ConflictState conflictState = ConflictState.NoConflicts;

    private String eTag;

    private int expirationPolicy;
    
    private int expireAfter;

    private Date expireAt;

    private int evictionPolicy;

    private int refreshPolicy;
    
    private int conflictResolutionPolicy;
    
    /**
     * Null until getHeaders or setHeaders supplies a map.
     */
    private Map <String, String> headers;
    
    private Date lastSyncTime;
    
    private SyncPersistenceState persistenceState;
    private OfflinePersistenceState offlinePersistenceState;
    
    private InputStream inputStream;
    
    /**
     * By default a resource is unpinned at normal priority; keepPinOf and cloneForWrite carry pin
     * values across copies.
     */
    private PinState pinState = PinState.UnPinned;
    
    private PinPriority pinPriority = PinPriority.Normal;
    
    private String mobileObjectName;
    private String mobileObjectType;
    
    private long orderIndex;
}
