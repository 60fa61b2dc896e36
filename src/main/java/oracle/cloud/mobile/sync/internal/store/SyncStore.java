package oracle.cloud.mobile.sync.internal.store;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.SyncStoreObservable;
import oracle.cloud.mobile.sync.internal.SyncStoreObserver;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.processor.ResourceKind;
import oracle.cloud.mobile.sync.mobileEndpoint.Comparison;
import oracle.cloud.mobile.sync.mobileEndpoint.FetchCollectionBuilder;
import oracle.cloud.mobile.sync.mobileEndpoint.PinPriority;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PinState;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PropertyType;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.QueryClause;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.SortBy;

import org.json.JSONObject;

/**
 * The public API for interfacing with the Sync store. Subclasses provide the platform specific
 * storage implementation.
 */
public abstract class SyncStore {
  protected static final String INTERNAL_FILE_FOLDER = "SCFileStorage";
  protected static final String DATABASE_NAME = "SyncCache.db";
  protected static final String INTERNAL_DATABASE_FOLDER = "SyncCache";
  protected static final int DATABASE_VERSION = 13;
  protected static final String DATABASE_VERSION_FILE = "SCDbVersion";
  private static final String TAG = SyncStore.class.getSimpleName();

  /**
   * The static generation methods lock on the most recently constructed store, so a SyncStore must
   * have been created before any of them is called.
   */
  private static SyncStore syncStore; // Only used to guard the generation
  private static int dbGeneration = 2;

  private final String SyncResourceTableName = "SyncResource";
  private final String SyncCollectionObjectsTableName = "SyncCollectionObjects";
  private final String SyncSequenceTableName = "SyncSequence";
  /**
   * Platform specific implementation
   *
   * @param sql
   * @param values
   * @throws Exception
   */
  protected abstract StoreCursor executeRead(String sql, String[] values) throws Exception;

  /**
   * Callers pass parallel arrays: values[i] holds the bind parameters for sqls[i].
   */
  protected abstract void executeUpdates(String[] sqls, Object[] values) throws Exception;

  protected abstract void execute(String query) throws Exception;

  public abstract void purge() throws Exception;

  private final SyncStoreObservable mySyncStoreObservable = new SyncStoreObservable();

  // Cached SQL
  private String evictCollectionQuery = null;
  private String evictItemQuery = null;
  private String expireResourcesQuery = null;
  private String updateCollectionQuery = null;
  private String deleteResourceQuery = null;
  private String deleteCollectionQuery = null;
  private String readResourcesQuery = null;
  private String insertResourceQuery = null;
  private String updateResourceQuery = null;
  private List<String> mobileObjectTables = new ArrayList<>();
  // The create statements of the registered tables and their indexes, so a purge makes them again.
  private Set<String> mobileObjectTableStatements = new LinkedHashSet<>();

  public SyncStore() { syncStore = this; }

  public static int getDbGeneration() {
    synchronized (syncStore) {
      return dbGeneration;
    }
  }

  protected static void incrementDBGeneration() {
    synchronized (syncStore) {
      dbGeneration++;
    }
  }

  /**
   * Callers keep a generation they read earlier. A value below the current one means the database
   * has been regenerated since. For example, 2 read before one increment gives true against 3.
   */
  public static boolean isDBGenerationChanged(int _dbGeneration) {
    synchronized (syncStore) {
      if (_dbGeneration < dbGeneration) return true;
    }
    return false;
  }

  public void addObserver(SyncStoreObserver syncObserver) {
    mySyncStoreObservable.addObserver(syncObserver);
  }

  public void deleteObserver(SyncStoreObserver syncObserver) {
    mySyncStoreObservable.deleteObserver(syncObserver);
  }

  /**
   * Children are deleted before their directory, because File.delete fails on a directory that is
   * not empty.
   */
  protected void recursiveDeleteDirectory (File file) {
    if (!file.exists())
      return;

    if (file.isDirectory()) {
      for (File f : file.listFiles())
        recursiveDeleteDirectory(f);
    }

    file.delete();
  }

  /**
   * Returns 0 when the version file is missing. Returns -1 when the file is empty, cannot be read,
   * or does not hold an integer.
   */
  protected int getDbUserVersion() {
    int vnumber = 0;
    try {
      String path = getDBFolderPath();
      path = path + "/" + DATABASE_VERSION_FILE;
      File file = new File(path);
      if (!file.exists())
        vnumber = 0;
      else {
        String buf = null;
        try {
          BufferedReader input = new BufferedReader(new FileReader(path));
          try {
            buf = input.readLine();
          } finally {
            input.close();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
        if (buf != null)
          vnumber = Integer.parseInt(buf);
        else
          vnumber = -1;
      }
    }
    catch (Exception ex) {
      vnumber = -1;
      Logger.debug(TAG, "Error while parsing db version:" + ex.getMessage());
    }
    return vnumber;
  }

  /**
   * The folder is created first because FileWriter does not create missing directories. The file
   * holds a single line that getDbUserVersion reads back.
   */
  protected void setDbUserVersion(int ver) throws Exception {
    String path = getDBFolderPath();
    File file = new File(path);

    if (!file.isDirectory()) {
      file.mkdirs();
    }

    path = path + "/" + DATABASE_VERSION_FILE;
    Writer output = new BufferedWriter(new FileWriter(path));
    try {
      output.write(new Integer(ver).toString());
    } finally {
      output.close();
    }
  }

  /**
   * Get the resource kind of a cached resource
   *
   * @param path
   * @return the resource kind derived from the resource type stored in the Sync Store database, or
   * ResourceKind.ResourceKindUnknown when the resource is not cached.
   */
  public int getCachedResourceKind(String path) throws Exception{
    SyncResource syncResource = loadResource(path);
    if(syncResource==null)
      return ResourceKind.ResourceKindUnknown;

    if(syncResource.getResourceType()==ResourceType.FILE)
      return ResourceKind.ResourceKindFile;
    else if(syncResource.getResourceType()==ResourceType.COLLECTION)
      return ResourceKind.ResourceKindCollection;
    else
      return ResourceKind.ResourceKindObject;
  }

  /**
   * Whether a resource identified by its uri can be evicted.
   * <p/>
   * The resource must exist, have a pin state of UnPinned, have no offline updates and not be contained in any collection
   *
   * @param uri
   * @return True if the uri can be evicted otherwise false
   */
  public boolean canEvictResource(String uri) throws Exception{
       // The subquery drops the row when the uri is listed in any collection. An empty result
       // therefore means either that the resource does not exist or that it is contained
       // somewhere.
       String whereClause = " Uri = ? And Uri NOT IN (SELECT ObjectUri FROM "+SyncCollectionObjectsTableName +" WHERE ObjectUri == ?)";
      String[] params = new String[]{uri, uri};

      List<SyncResource> list = loadResourcesWithTables(SyncResourceTableName, null, whereClause, params);
      if(list.size()==0)
          return false;

      SyncResource resource = list.get(0);


      if(resource != null && resource.getPinState()== PinState.UnPinned && resource.getOfflineState() == OfflineState.NoOfflineUpdates)
        return true;

      return false;

    }

  /**
   * The DDL to create the internal database tables used by the store.
   *
   * @return the list of DDLs
   */
  protected ArrayList getTableCreateStatements() {
    ArrayList tableCreateStatements = new ArrayList();
    // getNextSequenceNumber depends on AUTOINCREMENT together with the unique Name.
    String sequenceDb = "CREATE TABLE IF NOT EXISTS SyncSequence (" +
            "Name TEXT UNIQUE NOT NULL," +
            "NextSequence INTEGER PRIMARY KEY AUTOINCREMENT)";
    tableCreateStatements.add(sequenceDb);

    String resourceTable = "CREATE TABLE IF NOT EXISTS SyncResource (" +
            "Uri TEXT UNIQUE NOT NULL PRIMARY KEY," +
            "Type INTEGER NOT NULL," +
            "OfflineState INTEGER NOT NULL," +
            "ConflictState INTEGER NOT NULL," +
            "Etag TEXT," +
            "ExpirationPolicy INTEGER NOT NULL," +
            "ExpireAfter LONG NOT NULL," +
            "ExpireAt INTEGER NOT NULL," +
            "EvictionPolicy INTEGER NOT NULL," +
            "RefreshPolicy INTEGER NOT NULL," +
            "ConflictResolutionPolicy INTEGER NOT NULL," +
            "Headers TEXT," +
            "LastSyncTime LONG NOT NULL," +
            "PersistenceState TEXT," +
            "OfflinePersistenceState TEXT," +
            "PinState INTEGER NOT NULL," +
            "PinPriority INTEGER NOT NULL," +
            "OrderIndex INTEGER," +
            "MobileObjectName TEXT," +
            "MobileObjectType TEXT)";
    tableCreateStatements.add(resourceTable);

    // OrderIndex is the primary key, so every membership row needs its own sequence number. Both
    // foreign keys declare cascades to SyncResource.
    String collectionTable = "CREATE TABLE IF NOT EXISTS SyncCollectionObjects (" +
            "CollectionUri TEXT NOT NULL," +
            "ObjectUri TEXT NOT NULL," +
            "OrderIndex INTEGER PRIMARY KEY NOT NULL," +
            "FOREIGN KEY (ObjectUri) REFERENCES SyncResource (Uri) ON DELETE CASCADE ON UPDATE CASCADE," +
            "FOREIGN KEY (CollectionUri) REFERENCES SyncResource (Uri) ON DELETE CASCADE ON UPDATE CASCADE)";
    tableCreateStatements.add(collectionTable);
    tableCreateStatements.addAll(mobileObjectTableStatements);

    return tableCreateStatements;
  }

  /**
   * Custom tables are dropped only if they were registered through this instance.
   */
  public ArrayList getTableDropStatements(){
      ArrayList dropTableStatements = new ArrayList();
      dropTableStatements.add("drop table if exists "+SyncResourceTableName+";");
      dropTableStatements.add("drop table if exists "+SyncSequenceTableName+";");
      dropTableStatements.add("drop table if exists "+SyncCollectionObjectsTableName+";");
      for(String customTableName: mobileObjectTables)
          dropTableStatements.add("drop table if exists "+customTableName+";");


      return dropTableStatements;
  }

  /**
   * idx2 serves loadPinnedResources, idx3 the startup eviction, and idx4 loadExpiredResources.
   * SyncCollectionObjects_idx1 serves the ObjectUri subqueries.
   */
  protected ArrayList getCreateIndexStatements() {
    ArrayList indexStatements = new ArrayList();
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncResource_idx0 ON SyncResource(OfflineState, OrderIndex)");
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncResource_idx1 ON SyncResource(ConflictState)");
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncResource_idx2 ON SyncResource(PinState, PinPriority, OrderIndex)");
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncResource_idx3 ON SyncResource(EvictionPolicy, ExpireAt)");
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncResource_idx4 ON SyncResource(ExpirationPolicy, RefreshPolicy, ExpireAt)");
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncCollectionObjects_idx0 ON SyncCollectionObjects(CollectionUri, ObjectUri, OrderIndex)");
    indexStatements.add("CREATE INDEX IF NOT EXISTS SyncCollectionObjects_idx1 ON SyncCollectionObjects(ObjectUri)");

    return  indexStatements;
  }

  protected ArrayList getDropIndexStatements() {
    ArrayList dropIndexStatements = new ArrayList();
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncResource_idx0");
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncResource_idx1");
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncResource_idx2");
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncResource_idx3");
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncResource_idx4");
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncCollectionObjects_idx0");
    dropIndexStatements.add("DROP INDEX IF EXISTS SyncCollectionObjects_idx1");

    return dropIndexStatements;
  }
  //Implementation Methods

  /**
   * Evict expired resources. This method is usually invoked when the application starts, This method evicts all expired
   * collections and items (items only when they are not contained in a collection) that are unpinned and have no offline updates
   *
   * @param expiry
   * @throws Exception
   */
  public void evictResourcesAtStartup(Date expiry) throws Exception {
    // Non-item resources are evicted before items. Deleting those rows cascades to their
    // SyncCollectionObjects rows, so an item that was only in an evicted collection is no longer
    // referenced. The second delete then removes it too. Reversing the two deletes would leave
    // such items in place until the next start.
    // The files of the FILE rows that the first delete removes are deleted from the disk first.
    for (SyncResource file : loadResourcesWithTables(SyncResourceTableName, null,
            " EvictionPolicy = ? AND ExpireAt <= ? AND Type = ? AND PinState = ? AND OfflineState = ?",
            new String[] {Integer.toString(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP), Long.toString(expiry.getTime()), Integer.toString(ResourceType.FILE.getValue()), "0", "0"})) {
      new File(((FilePersistenceState) file.getPersistenceState()).getFilePath()).delete();
    }
    if(evictCollectionQuery==null)
      evictCollectionQuery = "DELETE FROM SyncResource"
              + " WHERE EvictionPolicy = ? AND ExpireAt <= ? AND Type <> ? AND PinState == ? AND OfflineState == ?";

    Object[] evictCollectionParams = {SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP, new Long(expiry.getTime()), ResourceType.ITEM.getValue(), 0, 0};
    executeUpdates(new String[] {evictCollectionQuery}, new Object[]{evictCollectionParams});


    if(evictItemQuery==null)
      evictItemQuery = "DELETE FROM SyncResource"
              + " WHERE EvictionPolicy = ? AND ExpireAt <= ? AND Type == ? AND PinState == ? AND OfflineState == ? AND Uri NOT IN (SELECT ObjectUri FROM "+SyncCollectionObjectsTableName+" WHERE ObjectUri == Uri)";

    Object[] evictItemParams = {SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP, new Long(expiry.getTime()), ResourceType.ITEM.getValue(), 0, 0};
    executeUpdates(new String[] {evictItemQuery}, new Object[]{evictItemParams});
  }

  /**
   * Update the expiration date of resources that have an expiration policy of 200 to the value of the parameter expiry
   * This method is expected to be invoked when the application is starting
   * @param expiry
   * @throws Exception
   */
  public void expireResourcesAtStartup (Date expiry) throws Exception
  {
     // This resets ExpireAt on every row with expiration policy 200, whatever its previous value.
     if (expireResourcesQuery == null)
      expireResourcesQuery = "UPDATE SyncResource SET ExpireAt = ? WHERE ExpirationPolicy = ?";


    Object[] expireParams = {new Long(expiry.getTime()), SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART};
    executeUpdates(new String[] {expireResourcesQuery}, new Object[]{expireParams});

  }

  public List<SyncResource> loadOfflineResources() throws Exception {
      String whereClause = " OfflineState <> ? AND Type <> ?";
      return loadResourcesWithTables(SyncResourceTableName, null, whereClause, new String[] {"0", "1"});
  }

  /**
   * Loads a list of SyncResource with a Pin Priority
   *
   * @param pinPriority
   * @return List of resource having the described pin priority @ PinPriority
   * @throws Exception
   */
  public List<SyncResource> loadPinnedResources(PinPriority pinPriority) throws Exception {
      String whereClause = " PinState <> ? AND PinPriority = ?";
      return loadResourcesWithTables(SyncResourceTableName, null, whereClause,  new String[]{Integer.toString(PinState.UnPinned.getValue()), Integer.toString(pinPriority.getValue())});
  }

  /**
   * Loads a list of SyncRecords that have an expiration policy of 202 and a refresh policy of 1 and whose expiration
   * date is not after the current date.
   * @return List of SyncResource
   * @throws Exception
   */
  public List<SyncResource> loadExpiredResources() throws Exception {
    // ExpireAt holds epoch milliseconds, so the current time is bound in the same unit.
    Date date = new Date();
    String whereClause = " ExpirationPolicy = ? AND RefreshPolicy = ? AND ExpireAt <= ? ";

    return loadResourcesWithTables(SyncResourceTableName, null, whereClause , new String[]{Integer.toString(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER), Integer.toString(RefreshPolicy.PERIODICAL_REFRESH), Long.toString(date.getTime())});

  }

  /**
   * load a single resource
   *
   * @param uri
   * @return Syncresource for the associated uri @ NULL if there is no resource
   * @throws Exception
   */
  public SyncResource loadResource(String uri) throws Exception {
    // Uri is unique, so at most one row comes back.
    List<SyncResource> resources = loadResourcesWithTables(SyncResourceTableName, null, " Uri=?", new String[] {uri});

    if (!resources.isEmpty())
      return resources.get(0);

    return null;
  }


  /**
   * load resources of a collection. The collection must exist before this method is called
   * This routines returns the list of resource based on the object ordering or the sort and query clauses of the fetch builder
   *
   * @param uri
   * @param mobileObjectName
   * @param fetchBuilder
   * @return A list of resources contained in the collection
   * When mobileObjectName is given, the resources are joined with the table registered through registerPropertiesForApi
   * @throws Exception
   */
  public List<SyncResource> loadResourcesFromCollection(String uri, String mobileObjectName, FetchCollectionBuilder fetchBuilder) throws Exception {
    // Items are found through their membership rows. With a mobile object name, the Sync_<name>
    // table created by registerPropertiesForApi is joined as well, and rows with OfflineState 4
    // are left out.
    String tables = "SyncResource AS rt, SyncCollectionObjects AS ct";
    String whereClause = " rt.Uri = ct.ObjectUri AND ct.CollectionUri = ? ";

    if (mobileObjectName != null && !mobileObjectName.isEmpty()) {
       tables += ", Sync_" + mobileObjectName + " AS ot";
       whereClause +=  " And rt.Uri = ot.Uri AND rt.OfflineState <> 4 ";
    }

    List<String> parameters = new ArrayList();
    parameters.add(uri);

    // Query clause names are inserted as column names of the Sync_<name> table. Their values are
    // bound as strings in the same order as the clauses, after the collection uri.
    if (mobileObjectName != null && !mobileObjectName.isEmpty() && fetchBuilder != null) {
      List<QueryClause> queryClauses = fetchBuilder.getQueryClauses();

      for (QueryClause query : queryClauses) {
        String clause = "";
        clause=" AND ot."+query.getName()+" ";
        clause += getOperator(query.getComparison())+" ? ";
        whereClause += clause;

        parameters.add(query.getValue().toString());
      }
    }

    // Without an object table or sort criteria, items keep collection order, which is their
    // membership OrderIndex. ORDER BY is appended to the where text because
    // loadResourcesWithTables places that text right after WHERE.
    String orderBy = " ORDER BY ";
    // sort by object properties only when an object table and sort criteria are given, otherwise keep collection order
    if (mobileObjectName == null || mobileObjectName.isEmpty() || fetchBuilder == null
            || fetchBuilder.getSortByList().size() == 0) {
      orderBy += " ct.OrderIndex ASC ";
    } else {
      boolean first = true;
      for (SortBy sortBy : fetchBuilder.getSortByList()) {
        if (!first)
          orderBy += ", ";
        else
          first = false;

        orderBy += " ot." + sortBy.getName() + " " + (sortBy.getIsAscending() ? "ASC " : "DESC ");
      }
    }

    whereClause += orderBy;

    return loadResourcesWithTables(tables, "rt", whereClause, parameters.toArray(new String[parameters.size()]));
  }

  /**
   * Saves the resource that represents a collection together with the uris of its items.
   * When deleteOldItems is set, the previous items of the collection are removed first. The caller must ensure that the items exists
   * before saving the list of items to the store
   */
  public void saveCollectionResource(SyncResource syncResource, List<String> itemResourceUris, boolean deleteOldItems) throws Exception {
    // Save collection resource
    boolean resourceExists = false;
    String sql = "SELECT Uri FROM SyncResource WHERE Uri = ?";
    StoreCursor cursor = executeRead(sql, new String[] {syncResource.getUri()});
    if (cursor != null)
      if (cursor.moveNext()) {
        resourceExists = true;
    }
    if (cursor != null) cursor.close();

    // The existence check chooses between the UPDATE and INSERT forms of the statement.
    executeUpdates(new String[] {updateResourceSQLText(resourceExists)}, new Object[] {getUpdateResourceParams(syncResource, resourceExists)});

    // Cleanup any previous objects
    if (deleteOldItems) {
      String deleteQuery = "DELETE FROM SyncCollectionObjects WHERE CollectionUri = ?";
      String[] deleteParam = {syncResource.getUri()};
      executeUpdates(new String[] {deleteQuery}, new Object[] {deleteParam});
    }
    // Add objects
    for (String objectUri : itemResourceUris) {
      String updateQuery = "INSERT OR REPLACE INTO SyncCollectionObjects(CollectionUri, ObjectUri, OrderIndex) VALUES (?, ?, ?)";
      Object[] updateParam = {syncResource.getUri(), objectUri, getNextSequenceNumber()};
      executeUpdates(new String[] {updateQuery}, new Object[] {updateParam});
    }
  }

  /**
   * Saves one resource
   *
   * @param syncResource
   * @throws Exception
   */
  public void saveResource(SyncResource syncResource) throws Exception {
    List<SyncResource> list = new ArrayList<SyncResource>();
    list.add(syncResource);

    saveResources(list,null, null, null);
  }

  /**
   * Save a resource to a collection. The collection must exists before this call
   *
   * @param syncResource
   * @param collectionUri
   * @throws Exception
   */
  public void saveResourceToCollection(SyncResource syncResource, String collectionUri) throws Exception {
      List<SyncResource> list = new ArrayList<SyncResource>();
      list.add(syncResource);

      saveResources(list, null, null, collectionUri);
  }

  /**
   * Saves a list of resources
   *
   * @param resources
   * @param mobileObjectName
   * @param properties If mobileObjectName is applied then properties must not be null. properties contains the values of
   *                   each object
   * @param collectionUri When specifies the collection uri to which these resources in the list belong to.
   *                      The collectionUri must exists before this routine is called
   * @throws Exception
   */
  public void saveResources(List<SyncResource> resources, String mobileObjectName, List<Map<String, Object>> properties, String collectionUri) throws Exception {
    // An empty list returns before properties.get(0) is reached.
    if(resources.size()==0)
      return;

      String propertyQuery = null;
      String[] propertyParams = null;
      //mobilteObjectName and properties must be provided
      if (mobileObjectName != null) {
          String propertyKeys = "Uri";
          String propertyValuesFormat = "?";
          Map<String, Object> map = properties.get(0);  //All properties must have same keys
          // Key order is taken once and reused for every row, so columns and values stay aligned.
          propertyParams = fetchPropertyParams(map); //Enforce ordering
          for (String name : propertyParams) {
              propertyKeys += ", " + name;
              propertyValuesFormat += ", ?";
          }
          propertyQuery = "INSERT OR REPLACE INTO Sync_" + mobileObjectName + "(" + propertyKeys +
                  ") VALUES (" + propertyValuesFormat + ")";
      }


      for (int i = 0; i < resources.size(); i++) {
          boolean resourceExists = false;
          String sql = "SELECT Uri FROM SyncResource WHERE Uri = ?";
          StoreCursor cursor = executeRead(sql, new String[]{resources.get(i).getUri()});
          if (cursor != null)
              if (cursor.moveNext()) {
                  resourceExists = true;
              }
          if (cursor != null) cursor.close();

          String updateResourceQuery = updateResourceSQLText(resourceExists);
          Object[] updateResourceParams = getUpdateResourceParams(resources.get(i), resourceExists);
          executeUpdates(new String[]{updateResourceQuery}, new Object[]{updateResourceParams});

          // The object row is written after the resource row, since its Uri refers to
          // SyncResource.
          if (mobileObjectName != null) {
              Map<String, Object> paramProperty = properties.get(i);
              Object[] propertiesValues = new Object[propertyParams.length + 1];
              propertiesValues[0] = resources.get(i).getUri();   //The first uri
              int j = 1;
              for (String key : propertyParams) {
                  propertiesValues[j] = paramProperty.get(key);
                  j++;
              }
              executeUpdates(new String[]{propertyQuery}, new Object[]{propertiesValues});
          }

          // Each membership gets a new sequence number, so items appear in the collection in the
          // order they were saved.
          if (collectionUri != null) {
              if(updateCollectionQuery==null)
                  updateCollectionQuery = "INSERT OR REPLACE INTO SyncCollectionObjects(CollectionUri, ObjectUri, OrderIndex) VALUES (?, ?, ?)";
              Object[] updateCollectionParams = {collectionUri, resources.get(i).getUri(), getNextSequenceNumber()};
              executeUpdates(new String[]{updateCollectionQuery}, new Object[]{updateCollectionParams});
          }

          // Observers get notifyOnCreate for every saved resource, whether it was inserted or
          // updated.
          mySyncStoreObservable.notifyOnCreate(resources.get(i));
      }
  }

  public void deleteResource(String uri) throws Exception {

    if(deleteResourceQuery==null){
        deleteResourceQuery = "DELETE FROM SyncResource WHERE Uri=?";
    }

      // Remove all knowledge of it
    Object[] deleteParam = {uri};
    executeUpdates(new String[] {deleteResourceQuery}, new Object[] {deleteParam});
    mySyncStoreObservable.notifyOnDelete(uri);
  }

  public void deleteCollection(String uri) throws Exception {
    if(deleteCollectionQuery==null){
        // Removes the items that belong to this collection and to no other collection, when their
        // PinState and OfflineState are 0. This must run while the membership rows still exist.
        // Deleting the collection row first would cascade away those rows and match nothing.
        deleteCollectionQuery = "DELETE FROM SyncResource "
                + "WHERE " +
                " Uri IN (SELECT ObjectUri FROM " + SyncCollectionObjectsTableName + " WHERE ObjectUri == Uri AND CollectionUri == ?)" +
                " AND Uri NOT IN (SELECT ObjectUri FROM " + SyncCollectionObjectsTableName + " WHERE ObjectUri == Uri AND CollectionUri <> ?)" +
                " AND PinState = ? AND OfflineState == ?";
    }

    Object[] deleteParam = {uri, uri, 0, 0};
    executeUpdates(new String[] {deleteCollectionQuery}, new Object[] {deleteParam});

    // Now delete the actual collection resource
    deleteResource(uri);
    mySyncStoreObservable.notifyOnDelete(uri);
  }

  public void evictAllOfflineCreatedResources() throws Exception
  {
      String evictOfflineResourcesQuery = "DELETE FROM SyncResource WHERE OfflineState == ? AND Type <> ?";

      Object[] params = {1, 1};
      executeUpdates(new String[] {evictOfflineResourcesQuery}, new Object[]{params});
  }

  /**
   * An unknown uri is ignored. A resource still pending creation is removed outright. Any other
   * resource has its offline state, offline persistence state and conflict state reset, and is
   * saved back.
   */
  public void clearOfflineState(String uri) throws Exception {
    SyncResource resource = loadResource(uri);

    if (resource != null) {
      if (resource.getOfflineState() == OfflineState.CreatePending) {
          deleteResource(uri);
      } else {
        resource.setOfflineState(OfflineState.NoOfflineUpdates);
        resource.setOfflinePersistenceState(null);
        resource.setConflictState(ConflictState.NoConflicts);
        saveResource(resource);
      }
    }
  }

  /**
   * Create a table for the custom properties
   *
   * @param mobileObjectName
   * @param properties
   * @param indexes
   * @throws Exception
   */
  public void registerPropertiesForApi(String mobileObjectName, Map<String, PropertyType> properties, List<List<String>> indexes) throws Exception {
    // Build the string to define all the columns in the table
    String columnDefinition = "Uri TEXT NOT NULL PRIMARY KEY";
    // Numeric maps to INTEGER, Real to REAL, and any other type to TEXT.
    for (String property : properties.keySet()) {
      String type = "TEXT";
      if (properties.get(property) == PropertyType.Numeric)
        type = "INTEGER";
      else if (properties.get(property) == PropertyType.Real)
        type = "REAL";

      columnDefinition += ", " + property + " " + type;
    }

    // The Sync_ prefix must match the one used by saveResources and loadResourcesFromCollection.
    // Because of IF NOT EXISTS, a table that already exists keeps its earlier columns.
    String tableName = "Sync_" + mobileObjectName;
    Logger.info(TAG, "Creating Table " + tableName + " with columns " + columnDefinition);

    // Creates the database table
    String query = "CREATE TABLE IF NOT EXISTS "+tableName+" ("+ columnDefinition+", FOREIGN KEY (Uri) REFERENCES "+SyncResourceTableName+" (Uri) ON DELETE CASCADE ON UPDATE CASCADE)";
    execute(query);
    mobileObjectTables.add(tableName);
    mobileObjectTableStatements.add(query);
    // Create the associated indexes
    for (int i = 0; i < indexes.size(); i++) {
      // Index names follow the position in the indexes list, so reordering that list renames the
      // indexes.
      String indexName = tableName + "_idx" + i;
      String indexColumns = "";
      for (String property : indexes.get(i)) {
        if(!indexColumns.isEmpty())
          indexColumns += ", ";
        indexColumns += property;
      }

      // Create the index
        String indexQuery = "CREATE INDEX IF NOT EXISTS "+indexName+" ON "+tableName+" ("+indexColumns+")";
        execute(indexQuery);
        mobileObjectTableStatements.add(indexQuery);
    }
  }

  public void setPinnedState(String uri, PinState pinState, PinPriority pinPriority) throws Exception{
      String query = "UPDATE SyncResource SET PinState = ?, PinPriority = ? WHERE Uri = ?";
      Object[] params = {pinState.getValue(), pinPriority.getValue(), uri};
      executeUpdates(new String[] {query}, new Object[]{params});
  }

  public void unpinAnciliaryResources() throws Exception {
    String query = "UPDATE SyncResource SET PinState = ? WHERE PinState = ?";
    Object[] params = {PinState.UnPinned.getValue(), PinState.PinnedAnciliary.getValue()};
    executeUpdates(new String[] {query}, new Object[] {params});
  }

  // Private
  private List<SyncResource> loadResourcesWithTables(String tables, String resourceTablePrefix,  String whereClause, String[] parameters) throws Exception {
    List<SyncResource> syncResources = new ArrayList<SyncResource>();
    Set<String> visitedUris = new HashSet<String>();

    String prefix = "";
    // A prefix such as "rt." qualifies the columns when several tables are joined and their column
    // names would clash.
    if(resourceTablePrefix!=null && !resourceTablePrefix.isEmpty())
        prefix += resourceTablePrefix+".";

      readResourcesQuery = "SELECT "+ prefix+"Uri, "+ prefix+"OfflineState, "+prefix +"Etag, "+prefix+"ExpirationPolicy, "+prefix+"ExpireAt, "+prefix+"EvictionPolicy, "
              +prefix+ "ConflictResolutionPolicy, "+prefix+"Headers, "+prefix+"LastSyncTime, "+prefix+"PersistenceState, "+prefix
              +"Type, "+prefix+"PinState, "+prefix+"OfflinePersistenceState, "+prefix+"OrderIndex, "+prefix+"ConflictState, "+prefix+"ExpireAfter, "
              +prefix+"RefreshPolicy, "+prefix+"PinPriority, "+prefix+"MobileObjectName, "+prefix+"MobileObjectType ";
        readResourcesQuery = readResourcesQuery+"FROM "+tables+" WHERE "+whereClause;


       StoreCursor cursor = executeRead(readResourcesQuery, parameters);
      try {
        while (cursor != null && cursor.moveNext()) {
          // Read the resources
          SyncResource resource = readSyncResource(cursor);

          // Check if we already handled this resource
          if (!visitedUris.contains(resource.getUri()))
            syncResources.add(resource);

          // Add to set as visited
          visitedUris.add(resource.getUri());
        }
      } finally {
        if (cursor != null) cursor.close();
      }
    return syncResources;
  }

  /**
   * Columns are read by name, so the order of the SELECT list does not matter here.
   */
  private SyncResource readSyncResource(StoreCursor cursor) throws Exception {
    SyncResource resource = new SyncResource();

    // Build the read resource
    String uri = (String) cursor.getValue("Uri", String.class);
    resource.setUri(uri);

    int resourceType = (int) cursor.getValue("Type", Integer.class);
    resource.setResourceType(ResourceType.fromValue(resourceType));

      int offlineState = (int) cursor.getValue("OfflineState", Integer.class);
    resource.setOfflineState(OfflineState.forInt(offlineState));

      int conflictState = (int) cursor.getValue("ConflictState", Integer.class);
    resource.setConflictState(ConflictState.forInt(conflictState));

      String eTag = (String) cursor.getValue("Etag", String.class);
    resource.setETag(eTag);

      int expirationPolicy = (int) cursor.getValue("ExpirationPolicy", Integer.class);
    resource.setExpirationPolicy(expirationPolicy);

      long expireAt = (long) cursor.getValue("ExpireAt", Long.class);
    resource.setExpireAt(new Date(expireAt));

      int evictionPolicy = (int) cursor.getValue("EvictionPolicy", Integer.class);
    resource.setEvictionPolicy(evictionPolicy);

      int conflictResolutionPolicy = (int) cursor.getValue("ConflictResolutionPolicy", Integer.class);
      resource.setConflictResolutionPolicy(conflictResolutionPolicy);

      long lastSyncTime = (long) cursor.getValue("LastSyncTime", Long.class);
    resource.setLastSyncTime(new Date(lastSyncTime));

      int expireAfter = (int) cursor.getValue("ExpireAfter", Integer.class);
    resource.setExpireAfter(expireAfter);

      int refreshPolicy = (int) cursor.getValue("RefreshPolicy", Integer.class);
    resource.setRefreshPolicy(refreshPolicy);

      String persistenceState = (String) cursor.getValue("PersistenceState", String.class);
    resource.setPersistenceStateFromString(persistenceState);

    String headersJsonString = (String) cursor.getValue("Headers", String.class);
    resource.setHeaders(fetchHeadersFromJson(headersJsonString));

      String offlinePersistenceState = (String) cursor.getValue("OfflinePersistenceState", String.class);
    resource.setOfflinePersistenceStateFromString(offlinePersistenceState);

      int pinState = (int) cursor.getValue("PinState", Integer.class);
    resource.setPinState(PinState.forInt(pinState));

      int pinPriority = (int) cursor.getValue("PinPriority", Integer.class);
    resource.setPinPriority(PinPriority.forInt(pinPriority));

      String mobileObjectName = (String) cursor.getValue("MobileObjectName", String.class);
    if (!mobileObjectName.isEmpty())
      resource.setMobileObjectName(mobileObjectName);

      String mobileObjectType = (String) cursor.getValue("MobileObjectType", String.class);
    if (!mobileObjectType.isEmpty())
      resource.setMobileObjectType(mobileObjectType);

    return resource;
  }

  /**
   * Headers are stored as a flat JSON object whose values are read back as strings.
   */
  private Map<String, String> fetchHeadersFromJson(String jsonString) throws Exception {
    Map<String, String> headerMap = new HashMap<String, String>();

    JSONObject content = new JSONObject(jsonString);
    Iterator<String> keys = content.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String value = content.getString(key);
      headerMap.put(key, value);
    }

    return headerMap;
  }

  /**
   * The insert text takes Uri as its first parameter and the update text takes it last.
   * getUpdateResourceParams builds its arrays in exactly these two column orders, so a column added
   * or moved here must be changed there in the same way.
   */
  private String updateResourceSQLText(boolean itemExists) {

    if (!itemExists) {
      if(insertResourceQuery==null)
          insertResourceQuery = "INSERT OR REPLACE INTO SyncResource(Uri, Type, OfflineState, Etag, ExpirationPolicy, ExpireAt, EvictionPolicy, Headers, LastSyncTime, PersistenceState, PinState, OfflinePersistenceState, OrderIndex, ConflictState, ExpireAfter, RefreshPolicy, PinPriority, " +
                  "MobileObjectName, MobileObjectType, ConflictResolutionPolicy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
         return insertResourceQuery;
    }        //Update the row if it already exists

      if(updateResourceQuery==null)
          updateResourceQuery = "UPDATE SyncResource SET Type = ?, OfflineState = ?, Etag = ?, ExpirationPolicy = ?, ExpireAt = ?, " +
                  "EvictionPolicy = ?, Headers = ?, LastSyncTime = ?, PersistenceState = ?, PinState = ?, " +
                  "OfflinePersistenceState = ?, OrderIndex = ?, ConflictState = ?, ExpireAfter = ?, RefreshPolicy = ?, PinPriority = ?, " +
                  "MobileObjectName = ?, MobileObjectType = ?, ConflictResolutionPolicy = ? WHERE Uri = ?";

      return updateResourceQuery;

  }

    /**
     * Every save, insert or update, takes a fresh sequence number for OrderIndex, so a resource's
     * OrderIndex reflects its most recent save. Null persistence states and null mobile object
     * name and type are stored as empty strings, and readSyncResource treats an empty name or type
     * as absent.
     */
    private Object[] getUpdateResourceParams(SyncResource syncResource, boolean itemExists)throws Exception{

        // Insert or Replace the resource
        // Create the statement to insert or replace the resource based on the resources current state
        JSONObject headersJson = new JSONObject();
        Map<String, String> headersMap = syncResource.getHeaders();
        for (String key : headersMap.keySet()) {
            headersJson.put(key, headersMap.get(key));
        }

        String persistenceStateString = syncResource.getPersistenceState() == null ? "" : syncResource.getPersistenceState().toString();
        String offlinePersistenceStateString = syncResource.getOfflinePersistenceState() == null ? "" : syncResource.getOfflinePersistenceState().saveToJson();
        String mobileObjectName = syncResource.getMobileObjectName() == null ? "" : syncResource.getMobileObjectName();
        String mobileObjectType = syncResource.getMobileObjectType() == null ? "" : syncResource.getMobileObjectType();



            if (!itemExists)
                return new Object[] {syncResource.getUri(), syncResource.getResourceType().getValue(), syncResource.getOfflineState().getValue(), syncResource.getETag(), syncResource.getExpirationPolicy(),
                        getLongValueTime(syncResource.getExpireAt()), syncResource.getEvictionPolicy(), headersJson.toString(), getLongValueTime(syncResource.getLastSyncTime()), persistenceStateString, syncResource.getPinState().getValue(), offlinePersistenceStateString, getNextSequenceNumber(), syncResource.getConflictState().getValue(),
                        syncResource.getExpireAfter(), syncResource.getRefreshPolicy(), syncResource.getPinPriority().getValue(), mobileObjectName, mobileObjectType, syncResource.getConflictResolutionPolicy()};


            return new Object[] {syncResource.getResourceType().getValue(), syncResource.getOfflineState().getValue(), syncResource.getETag(), syncResource.getExpirationPolicy(),
                                                        getLongValueTime(syncResource.getExpireAt()), syncResource.getEvictionPolicy(), headersJson.toString(), getLongValueTime(syncResource.getLastSyncTime()), persistenceStateString, syncResource.getPinState().getValue(),
                                                        offlinePersistenceStateString, getNextSequenceNumber(), syncResource.getConflictState().getValue(), syncResource.getExpireAfter(), syncResource.getRefreshPolicy(), syncResource.getPinPriority().getValue(),
                                                        mobileObjectName, mobileObjectType, syncResource.getConflictResolutionPolicy(), syncResource.getUri()};


    }


  /**
   * Each call hands out a new, larger number. SyncSequence has one row, keyed by the unique Name.
   * INSERT OR REPLACE deletes that row and inserts a fresh one, and the AUTOINCREMENT key gives
   * the new row a higher value than any before it. For example, a row holding 5 is replaced by one
   * holding 6. The value is read back as a string and parsed. If the row cannot be read, the
   * method throws.
   */
  private long getNextSequenceNumber() throws Exception {
    final String SyncSequenceName = "SyncSequence";

      String query;

      query = "INSERT OR REPLACE INTO SyncSequence (Name) VALUES (?)";
      Object[] param = new Object[] {SyncSequenceName};
      executeUpdates(new String[]{query}, new Object[]{param});

      String sql = "SELECT NextSequence FROM SyncSequence WHERE Name = ?";

      StoreCursor cursor = executeRead(sql, new String[] {SyncSequenceName});
      try {
        if (cursor != null)
          if (cursor.moveNext()) {
            String sequenceNumber = (String) cursor.getValue("NextSequence", String.class);
            return Long.parseLong(sequenceNumber);
          }
      } finally {
        if (cursor != null) cursor.close();
      }

      throw  new Exception("SyncSequence did not have expected row!");

  }



  // Helpers
  private String[] fetchPropertyParams(Map<String, Object> map) {
    String[] propertyParams = new String[map.size()];
    int i = 0;
    for (String param : map.keySet()) {
      propertyParams[i] = param;
      i++;
    }

    return propertyParams;
  }

  /**
   * Resolves to <app folder>/SyncCache. In MCS mode it becomes <app folder>/SyncCache/<MBE
   * name>/<MBE version>, which gives each MBE name and version its own store folder.
   */
  private String getDBFolderPath()
  {
    String path = Platform.getInstance().getAppFolderPath()+"/"+INTERNAL_DATABASE_FOLDER;
    if (Platform.getInstance().isInMCSMode())
      path = path + "/" + Platform.getInstance().getMBEName() + "/" + Platform.getInstance().getMBEVersion();

    return path;
  }


  /**
   * A missing date is stored as Long.MAX_VALUE, so comparisons such as ExpireAt <= ? never match
   * it. Such a row is never evicted at startup or loaded as expired. When it is read back, it
   * becomes a Date at that far limit rather than null.
   */
  private Long getLongValueTime(Date date) {
    if (date == null) {
      return Long.MAX_VALUE;
    }
    return new Long(date.getTime());
  }

  /**
   * A comparison not listed here yields an empty operator.
   */
  private String getOperator(Comparison comparison) {
    if (comparison==Comparison.Equals)
      return " = ";
    else if (comparison==Comparison.GreaterThan)
      return " > ";
    else if (comparison==Comparison.GreaterThanOrEqual)
      return " >= ";
    else if (comparison==Comparison.LessThan)
      return " < ";
    else if (comparison==Comparison.LessThanOrEqual)
      return " <= ";
    else if (comparison==Comparison.NotEquals)
      return " <> ";

    return "";
  }


}
