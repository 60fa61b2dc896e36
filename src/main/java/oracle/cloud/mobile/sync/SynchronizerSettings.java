package oracle.cloud.mobile.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.cloud.mobile.sync.internal.ConfigFileHelper;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.UrlPolicyHelper;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;

public final class SynchronizerSettings {

  public final static int PERIODIC_REFRESH_POLICY_REFRESH_NONE = 1;
  public final static int PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP = 2;
  public final static int PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS =
    3;

  private String baseURL;
  private String appId;
  private String tenantName;
  private String username;
  private String password;
  private boolean purgeStorage = false;
  private boolean lazyPersistence = false;


  private int periodicRefreshPolicy = PERIODIC_REFRESH_POLICY_REFRESH_NONE;
  private int periodicRefreshInterval = 60;
  private int minRefreshInterval = 30;
  private int networkTimeoutInterval = 30;


  private SyncCacheLifeCycleListener synchronizerCallback;

  /**
   * The getters return these same set objects, so callers that add to a returned set change these
   * settings.
   */
  private Set resourceObjects = new HashSet();
  private Set resourceCollections = new HashSet();

  // default max cachedFileSize is 50MB
  private long maxCachedFileSize = 50L * 1024L * 1024L;
  // default max cache size is 100MB
  private long maxCacheSize = 100L * 1024L * 1024L;

  private String dbStorageFolderPath;
  private String fileStorageFolderPath;
  private int batchSize = 25;

  private UrlPolicyHelper urlPolicyHelper;


  /**
  Settings loaded from file.
  */
  private ConfigFileHelper configFile;

  /**
   * Shared by all instances. Each row holds the config key, the field name, the setter name and an
   * optional String marker.
   */
  private static ArrayList fields;
  private static HashMap policyDictionary;

  /**
   * Is persistent data to be encrypted
   */
  private boolean enableEncryption = false;

  /**
   * File encryption key; 16 characters long.
   * */
  private String fileEncryptionKey = "REPLACE_WITH_KEY";


  /**
   * The registered persistence provider settings.
   */
  private static ArrayList persistenceProviders;

  /**
   * The class name without its package prefix and dot, e.g. "SynchronizerSettings".
   */
  private static String TAG =
      SynchronizerSettings.class.getName().substring(SynchronizerSettings.class.getPackage().getName().length() + 1);

  /**
   * Constructor.
   * 
   * @param baseURL
   *            Base Synchronizer URL of the form {protocol}://{host}:{port}/emSynchMobile. If appId is embedded here,
   *            can use just use constructor with 2 arguments instead.
   * @param appId
   *            Application ID.
   * @param tenantName
   *            Tenant Name.
   * @param username
   *            User Name.
   * @param password
   *            Password.
   * @throws IllegalArgumentException
   *             Indicates that a parameter is invalid.
   */
  public SynchronizerSettings(String baseURL, String appId, String tenantName, String username,
                              String password) {

    if (baseURL == null || baseURL.length() == 0) {

      throw new IllegalArgumentException("baseURL must be specified");
    }
    if (appId == null || appId.length() == 0) {
      throw new IllegalArgumentException("appId must be specified");
    }
    if (tenantName == null || tenantName.length() == 0) {
      throw new IllegalArgumentException("tenantName must be specified");
    }
    if (username == null || username.length() == 0) {
      throw new IllegalArgumentException("username must be specified");
    }
    if (password == null || password.length() == 0) {
      throw new IllegalArgumentException("password must be specified");
    }
    
    this.appId = appId;
    // setBaseURL runs after appId is assigned so that a SyncAppKey in the URL's query string
    // replaces the appId argument; swapping the two lines would let the argument win instead.
    this.setBaseURL(baseURL);
    this.tenantName = tenantName;
    this.username = username;
    this.password = password;
    
  }

  /**
  Constructor
  <p>
  @param baseURL Base Synchronizer URL.
  @param appId Application ID.
  @throws IllegalArgumentException Indicates that a parameter is invalid.
  */
  public SynchronizerSettings(String baseURL, String appId) {

    if (baseURL == null || baseURL.length() == 0) {
      throw new IllegalArgumentException("baseURL must be specified");
    }
    if (appId == null || appId.length() == 0) {
      throw new IllegalArgumentException("appId must be specified");
    }
    
    this.appId = appId;
    this.setBaseURL(baseURL);
    this.tenantName = ""; // empty rather than null
    // Credentials are empty rather than null in this form, so their getters return "".
    this.username = "";
    this.password = "";
    
  }

  /**
   * Fields the file does not set keep their defaults. baseURL and appId stay null unless the file
   * supplies baseUri or appId.
   */
  public SynchronizerSettings(String filePath) throws IOException {
    URL url = new File(filePath).toURL();
    InputStream strm = url.openStream();
    try {
      importSettingsFromFile(strm);
    } finally {
      strm.close();
    }
  }

  public SynchronizerSettings(InputStream strm) throws IOException {
    importSettingsFromFile(strm);
  }

  /**
   * Unlike the two-argument form, appId may be null here and is stored as "". Values loaded from
   * the stream afterwards override baseURL and appId.
   */
  public SynchronizerSettings(String baseURL, String appId,
                              InputStream strm) throws IOException {
    if (baseURL == null || baseURL.length() == 0) {
      throw new IllegalArgumentException("baseURL must be specified");
    }
    if (appId == null)
      this.appId = "";
    else
      this.appId = appId;
    this.setBaseURL(baseURL);
    this.tenantName = ""; // empty rather than null
    this.username = "";
    this.password = "";

    importSettingsFromFile(strm);
  }

  /**
   * Builds the key schema if needed, then reads the "Settings" XML. If loadXML returns null,
   * nothing else is set and urlPolicyHelper stays null, so policy lookup and redirection return
   * null.
   */
  private void importSettingsFromFile(InputStream strm) throws MalformedURLException {

    // Scheme of attributes in a config file
    if (fields == null || fields.size() != 10) {
      fields = new ArrayList();
      try {
        // Row order is apply order: baseUri is applied before appId, so an appId key in the file
        // overrides a SyncAppKey taken from baseUri, and appId is set before maxCachedFileSize
        // needs it.
        fields.add(new Object[] { "baseUri", "baseURL",
                                  "setBaseURL" });
        fields.add(new Object[] { "appId", "appId", "setAppId" });
        fields.add(new Object[] { "periodicRefreshPolicy",
                                  "periodicRefreshPolicy", "setPeriodicRefreshPolicyFromString",
                                  String.class });
        fields.add(new Object[] { "periodicRefreshInterval",
                                  "periodicRefreshInterval", "setPeriodicRefreshInterval" });
        fields.add(new Object[] { "lazyPersistence",
                                  "lazyPersistence", "setLazyPersistence" });
        fields.add(new Object[] { "networkTimeoutInterval",
                                  "networkTimeoutInterval", "setNetworkTimeoutInterval" });
        fields.add(new Object[] { "maxCachedFileSize",
                                  "maxCachedFileSize", "setMaxCachedFileSize" });
        // The file key "maxStoreSize" feeds maxCacheSize, whose setter takes megabytes.
        fields.add(new Object[] { "maxStoreSize",
                                  "maxCacheSize", "setMaxCacheSize" });
        fields.add(new Object[] { "dbStorageFolderPath",
                                  "dbStorageFolderPath", "setDbStorageFolderPath" });
        fields.add(new Object[] { "fileStorageFolderPath",
                                  "fileStorageFolderPath", "setFileStorageFolderPath" });
        fields.add(new Object[] { "enableEncryption",
                                  "enableEncryption", "setEnableEncryption" });
        // The file key "purgeOnStartUp" feeds purgeStorage.
        fields.add(new Object[] { "purgeOnStartUp",
                                  "purgeStorage", "setPurgeStorage" });
        fields.add(new Object[] { "syncBatchSize",
                                  "batchSize", "setBatchSize" });
      } catch (Exception e) {
        Logger.debug(TAG, "SynchronizerSettings.fields init exception: " + e);
      }
    }

    configFile = Platform.getInstance().loadXML(strm, "Settings");

    if (configFile != null) {
      prepareRegularFields();
      // The helper is created only after prepareRegularFields so that it receives a baseURL read
      // from the file.
      urlPolicyHelper = new UrlPolicyHelper(this.getBaseURL()); // pass current baseUrl to helper
      urlPolicyHelper.setDefaultPolicy(configFile.getDefaultPolicy());

      preparePolicies(configFile.getPolicyList());
    }
  }

  protected ConfigFileHelper getConfigFileHelper() {

    return this.configFile;
  }

  /**
   * Appends to a list that is static and shared by every instance. Duplicates are kept, and null
   * is rejected.
   */
  public void setPersistenceProvider(HashMap providerSettings) throws InvalidParameterException {

    if (providerSettings == null) {
      throw new InvalidParameterException("Parameter must be a valid HashMap");
    }

    if (persistenceProviders == null) {
      persistenceProviders = new ArrayList();
    }

    persistenceProviders.add(providerSettings);
  } // setPersistenceProvider()

  /**
   * Returns null until the first provider is registered, and returns the list itself.
   */
  public static ArrayList persistenceProviders() { return persistenceProviders; }

  /**
   * Get the current Synchronizer's Base URL.
   * <p>
   * 
   * @return This is the Base URL in the following  format:
   *         {protocol}://{host}:{port}/emSynchMobile.
   */
  public String getBaseURL() { return this.baseURL; }

  /**
   * Set the current Synchronizer's Base URL, e.g. http(s)://{host}:{port}/mcs/emSynchMobile.
   * <p>
   * &nbsp;
   * @param baseURL Base URL of the form http://host:port/mcs/emSynchMobile
   */
  public void setBaseURL(String baseURL) {
    if (baseURL == null || baseURL.length() == 0)
      throw new IllegalArgumentException("baseURL must be specified");
    
    try { // check for appID embedded in query string
      if (baseURL.indexOf('?') != -1) {
        URI uri = new URI(baseURL);
        baseURL = baseURL.substring(0, baseURL.indexOf('?'));
        String queryString = uri.getRawQuery();
  
        String[] parameters = splitString(queryString, "&");
        for (int i = 0; i < parameters.length; i++) {
          String parameter = parameters[i];
          parameter = parameter.trim();
          // A parameter without '=' gets an empty value.
          int equalsIndex = parameter.indexOf("=");
          if (equalsIndex == -1) {
            equalsIndex = parameter.length();
          }
  
          String name =
            parameter.substring(0, equalsIndex).trim();
          String value = "";
          if (equalsIndex < parameter.length()) {
            value = parameter.substring(equalsIndex + 1).trim();
          }
  
          if ((name != null) && (name.compareTo("SyncAppKey") == 0)) {
            this.setAppId(value);
            Logger.info(TAG, "Got AppKey from BaseURL: " + value + ", setting base to: " + baseURL);
            break;
          }
        }
      }
    } catch (URISyntaxException e) {}
    
    this.baseURL = baseURL;
  }

  private void preparePolicies(List policyList) {
    ConfigFileHelper.PathPolicy pathPolicy;
    String relativePattern;
    String pattern;

    for (int i = 0; i < policyList.size(); i++) {
      pathPolicy = (ConfigFileHelper.PathPolicy)policyList.get(i);
      relativePattern = pathPolicy.getPathPattern();

      // With no base URL (a stream-only settings file without baseUri) the file's pattern is
      // added without one.
      pattern = baseURL == null ? "" :
          baseURL.charAt(baseURL.length() - 1) == '/' ? baseURL : baseURL + "/";
      if (!relativePattern.startsWith("/")) {
        pattern += relativePattern;
      } else {
        pattern += relativePattern.substring(1);
      }
      try {
        urlPolicyHelper.add(pattern, pathPolicy.getPolicy());
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
  } // preparePolicies()


  /**
  Fill appropriate fields based on what is loaded from the Settings file.
  */
  private void prepareRegularFields() {
    // For each schema row, the field and its setter are found by reflection, and a row missing
    // either is logged and skipped. Numeric and boolean keys that are absent from the file default
    // to the field's current value and still go through the setter, so the setter's checks run
    // anyway. A setter that throws is logged and the remaining rows continue.
    Object[] values;
    String key;
    String variableName;
    String setterName;
    Field field;
    Method method;
    Class type;

    for (int i = 0; i < fields.size(); i++) {
      values = (Object[])fields.get(i);

      key = (String)values[0];
      variableName = (String)values[1];
      setterName = (String)values[2];
      field = null;
      method = null;
      type = null;
      // The fourth element only marks the row; its value is ignored and the setter is looked up
      // with a String parameter.
      if (values.length > 3) {
        type = String.class; // setter supports only String parms, ie we can pre-load a enum
      }

      try {
        field = SynchronizerSettings.class.getDeclaredField(variableName);

        if (type == null) {
          type = field.getType();
        }
        // Private setters such as setAppId are reachable because the lookup and the invoke both
        // happen inside this class.
        method = SynchronizerSettings.class.getDeclaredMethod(setterName, type);
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error(TAG, "Settings File field Exception:" + e);
      }

      if (type == null || method == null || field == null) {
        // Skip this one
        Logger.error(TAG, "Settings File field/method/type null");
        continue;
      }

      try {
        if (type.equals(int.class)) {

          int value = -1;
          value = configFile.getInt(key, field.getInt(this));

          // Found value of type int. Invoke method named @param setterName and pass value as int
          method.invoke(this, new Integer(value));
        } else if (type.equals(long.class)) {
          long value = -1;
          value = configFile.getLong(key, field.getLong(this));

          // Found value of type long. Invoke method named @param setterName and pass value as long
          method.invoke(this, new Long(value));
        } else if (type.equals(boolean.class)) {

          boolean value = false;
          value = configFile.getBoolean(key, field.getBoolean(this));

          // Found value of type boolean. Invoke method named @param setterName and pass value as boolean
          method.invoke(this, new Boolean(value));
        } else if (type.equals(String.class)) {
         
          String value = "";
          // A null default means an absent String key leaves the field and its setter untouched.
          value = configFile.getString(key, null);
          if (value != null) {
            method.invoke(this, value);
          }
        }
      } catch (Exception e) {
        Logger.error(TAG, "Settings File " + type.getSimpleName() + " Exception:" + e);
      }
    } // for ( fields )
  } // prepareRegularFields()

  /**
   * Splits on the delimiter and drops empty items, so "a&&b&" gives ["a","b"] and "" gives an
   * empty array. The position advances one character past each match, so the delimiter must be a
   * single character.
   */
  private String[] splitString(String source, String delimeter) {
    ArrayList items = new ArrayList();
    int pos = 0;

    while (pos < source.length()) {
      int delimeterPos = source.indexOf(delimeter, pos);
      if (delimeterPos != -1) {
        String item = source.substring(pos, delimeterPos);
        if (item.length() != 0) {
          items.add(item);
        }
        pos = delimeterPos + 1;
      } else {
        break;
      }
    }

    // Picks up the text after the last delimiter.
    if (pos < source.length()) {
      String item = source.substring(pos);
      if (item.length() != 0) {
        items.add(item);
      }
    }

    String[] result = new String[items.size()];
    for (int i = 0; i < items.size(); i++) {
      result[i] = (String)items.get(i);
    }
    return result;
  }

  /**
   * Get the current Synchronizer's Application ID.
   * <p>
   * 
   * @return Application ID.
   */
  public String getAppId() { return this.appId; }

  /**
   * Set the current Synchronizer's Application ID.
   * <p>
   * &nbsp;
   * @param appId
   *            Application ID.
   **/
  private void setAppId(String appId) {
    if (appId == null || appId.length() == 0)
      throw new IllegalArgumentException("appId must be specified");
    this.appId = appId;
  }

  /**
   * Get the current Synchronizer's Tenant Name.
   * <p>
   * 
   * @return Tenant Name.
   */
  public String getTenantName() { return this.tenantName; }

  /**
   * Set the current Synchronizer's Tenant Name.
   * <p>
   * &nbsp;
   * @param tenantName
   *            Tenant Name.
   **/
  private void setTenantName(String tenantName) {
    if (this.username == null || this.username.length() == 0)
      throw new IllegalArgumentException("tenantName must be specified");
    this.tenantName = tenantName;
  }

  /**
   * Get the current Synchronizer's User Name.
   * <p>
   * 
   * @return User Name.
   */
  public String getUsername() { return this.username; }

  /**
   * @param username
   *            User Name.
   **/
  private void setUsername(String username) {
    if (username == null || username.length() == 0)
      throw new IllegalArgumentException("username must be specified");
    this.username = username;
  }

  /**
   * Get the current Synchronizer's Password.
   * <p>
   * 
   * @return Password.
   */
  public String getPassword() { return this.password; }

  /**
   * Set the current Synchronizer's Password.
   * <p>
   * 
   * @param password
   *            Password.
   */
  private void setPassword(String password) {
    if (password == null || password.length() == 0)
      throw new IllegalArgumentException("password must be specified");
    this.password = password;
  }

  /**
   * An <code>SynchronizerSettings</code> configuration setting.<br>
   * PURGE_STORAGE is a Boolean value that determines whether all synchronized objects and
   * offline data are purged on start-up.
   * <p>
   * On return, values are
   * <ul>
   * <li>false See {@link SynchronizerSettings SynchronizerSettings}.
   * <li>true See {@link SynchronizerSettings SynchronizerSettings}.
   * </ul>
   * 
   * @return boolean
   */
  public boolean getPurgeStorage() { return purgeStorage; }

  /**
   * An <code>SynchronizerSettings</code> configuration setting.<br>
   * PURGE_STORAGE is a Boolean value that determines whether all synchronized objects and
   * offline data are purged on start-up.
   * <p>
   * @param val
   *            false (default value) - See {@link SynchronizerSettings SynchronizerSettings}.
   *            true - See {@link SynchronizerSettings SynchronizerSettings}.
   */
  public void setPurgeStorage(boolean val) { purgeStorage = val; }

  /**
   * An <code>SynchronizerSettings</code> configuration setting.<br>
   * PERIODIC_REFRESH_POLICY determines the periodic refresh policy.
   * <p>
   * On return, values are
   * <ul>
   * <li><code>PERIODIC_REFRESH_POLICY_REFRESH_NONE</code> (default value)</li>
   * <li><code>PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP</code></li>
   * <li><code>PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS</code></li>
   * </ul>
   * 
   * @return int
   */
  public int getPeriodicRefreshPolicy() { return periodicRefreshPolicy; }

  /**
   * An <code>SynchronizerSettings</code> configuration setting.<br>
   * PERIODIC_REFRESH_POLICY determines the periodic refresh policy.
   * <p>
   * @param val
   *            PERIODIC_REFRESH_POLICY_REFRESH_NONE (default value)<br>
   *            PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP<br>
   *            PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS
   */
  public void setPeriodicRefreshPolicy(int val) {
    periodicRefreshPolicy = val;
  }

  /**
   * Matching is case-insensitive, and an unrecognised string keeps the current policy. val must be
   * non-null; prepareRegularFields calls this only when the key is present.
   */
  private void setPeriodicRefreshPolicyFromString(String val) {
    Logger.debug(TAG, "====== refresh policy string from config file is " + val);
    int result = getPeriodicRefreshPolicy();
    if (val.equalsIgnoreCase("REFRESH_NONE") ||
        val.equalsIgnoreCase("PERIODIC_REFRESH_POLICY_REFRESH_NONE")) {
      result = PERIODIC_REFRESH_POLICY_REFRESH_NONE;
    } else if (val.equalsIgnoreCase("REFRESH_EXPIRED_ITEM_ON_START_UP") ||
               val.equalsIgnoreCase("PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP")) {
      result = PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP;
    } else if (val.equalsIgnoreCase("PERIODICALLY_REFRESH_EXPIRED_ITEMS") ||
               val.equalsIgnoreCase("PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS")) {
      result = PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS;
    }

    setPeriodicRefreshPolicy(result);
  }

  /**
   * An SynchronizerSettings configuration setting.<br>
   * PERIODIC_REFRESH_INTERVAL defines the periodic refresh interval in seconds with a minimum
   * of 30 seconds.
   * <p>
   * The default is 60 seconds.
   * 
   * @return periodicRefreshInterval
   * 
   * @see SynchronizerSettings SynchronizerSettings
   */
  public int getPeriodicRefreshInterval() { return periodicRefreshInterval; }

  /**
   * An SynchronizerSettings configuration setting.<br>
   * PERIODIC_REFRESH_INTERVAL defines the periodic refresh interval in seconds with a minimum
   * of 30 seconds.
   * <p>
   * The default is 60 seconds.
   * @param val
   *            See {@link SynchronizerSettings SynchronizerSettings}.
   * 
   * @see SynchronizerSettings SynchronizerSettings
   */
  public void setPeriodicRefreshInterval(int val) throws SyncException {
    // The interval is in seconds, with a lower bound of minRefreshInterval (30), so 29 throws. A
    // file value that is too small is logged, and the previous interval is kept.
    if (val < this.minRefreshInterval) {
      throw new SyncException("periodicRefreshInterval can not shorter than " +
                                this.minRefreshInterval + " seconds");
    }
    this.periodicRefreshInterval = val;
  }

  /**
   * NETWORK_TIMEOUT_INTERVAL is a timeout value in seconds. The default timeout value is 30 seconds.
   * @return int -- network timeout value 
    */
  public int getNetworkTimeoutInterval() { return networkTimeoutInterval; }

  /**
   * Set NETWORK_TIMEOUT_INTERVAL. See getNetworkTimeoutInterval.
   * @param val
   *           - timeout value in seconds.
   */
  public void setNetworkTimeoutInterval(int val) {
    this.networkTimeoutInterval = val;
  }

  /**
   * Get the current Synchronizer's Callback listener.
   * 
   * 
   * @return SyncCacheLifeCycleListener
   */
  public SyncCacheLifeCycleListener getSynchronizerCallback() {
    return synchronizerCallback;
  }

  /**
   * Set the current Synchronizer's Callback listener.
   * 
   * @param listener
   *            SyncCacheLifeCycleListener.
   */
  public void setSynchronizerCallback(SyncCacheLifeCycleListener listener) {
    synchronizerCallback = listener;
  }

  /**
  Get a set of resource object classes.
  */
  public Set getResourceObjectClasses() { return resourceObjects; }

  /**
  Get a set of resource collection classes.
  */
  public Set getResourceCollectionClasses() {
    return resourceCollections;
  }

  /**
   * Get the current maximum size for a cached file.
   * <p>
   * 
   * @return Maximum size in bytes for a cached file.
   */
  public long getMaxCachedFileSize() { return maxCachedFileSize; }

  /**
   * Set the current maximum size for a cached file.
   * <p>
   * &nbsp;
   * @param maxCachedFileSize
   *            Maximum size in bytes for a cached file.
   */
  public void setMaxCachedFileSize(long maxCachedFileSize) {
    // Outside MCS mode appId must already be set. From a file, the appId row is applied before
    // this one, so a file-supplied appId satisfies the check.
    boolean mcsMode = Platform.getInstance().isInMCSMode();
    if ( !mcsMode && (this.appId==null || this.appId.length()==0))
          throw new IllegalArgumentException("appId must be specified");

    this.maxCachedFileSize = maxCachedFileSize;
  }

  /**
   * Get the current maximum size for the file system cache.
   * <p>
   * 
   * @return Maximum size in bytes for the file system cache.
   */
  public long getMaxCacheSize() { return maxCacheSize; }

  /**
   * Set the current Max cache size in MB
   * 
   * @param maxStoreSize
   *            Max cache size in MB 
   */
  public void setMaxCacheSize(long maxStoreSize) {
    // The argument is in megabytes and is stored in bytes, so 100 becomes 104857600. The largest
    // argument accepted is 904 (947912704 bytes), and any argument of 0 or less falls under the
    // 500-byte floor and throws.
    long maxSizeInBytes = maxStoreSize * 1024L * 1024L;
    if (maxSizeInBytes > 947912704L) {
      throw new SyncException("Max cache size can not greater than 5GB");
    } else if (maxSizeInBytes < 500L) {
      throw new SyncException("Max cache size can not smaller than 500 bytes");
    }
    this.maxCacheSize = maxSizeInBytes;
  }



  /**
   * Set the folder path for DB persistence
   * 
   * @param path
   *            folder path
   */
  public void setDbStorageFolderPath(String path) {
    this.dbStorageFolderPath = path;
  }



  /**
   * Get the folder path for DB persistence
   * 
   * @return folder path
   */
  public String getDbStorageFolderPath() { return this.dbStorageFolderPath; }


  /**
   * Set the folder path for file persistence
   * 
   * @param path
   *            folder path
   */
  public void setFileStorageFolderPath(String path) {
    this.fileStorageFolderPath = path;
  }



  /**
   * Get the folder path for file persistence
   * 
   * @return folder path
   */
  public String getFileStorageFolderPath() {
    return this.fileStorageFolderPath;
  }

  /**
   * Set the size of each sync batch
   * 
   * @param syncSize
   *            batch size
   */
  public void setBatchSize(int syncSize) {
    this.batchSize = syncSize;
  }

  /**
   * Get the each batch size
   * 
   * @return int
   */
  public int getBatchSize() { return this.batchSize; }

  /**
   * Retrieve the SyncPolicy matching the supplied URI.
   * 
   */
  public SyncPolicy getSyncPolicyForUrl(String anUrl) {
    // A malformed string is printed and passed on as a null URL.
    URL url = null;
    try {
      url = new URL(anUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return this.getSyncPolicyForUrl(url);
  }



  public SyncPolicy getSyncPolicyForUrl(URL aUrl) {
    SyncPolicy returnPolicy = null;
    // This is null when no settings were loaded from a file.
    if (urlPolicyHelper != null) {
      returnPolicy = urlPolicyHelper.getPolicy(aUrl);
    }
    return returnPolicy;
  }


  /**
   * Returns the redirected URL for the given URL, or null if no settings file was loaded.
   * 
   */

  public URL getRedirectedUrl(URL aUrl) {
    if (urlPolicyHelper == null) {
      return null;
    }
    // The current base is pushed on every call, so a later setBaseURL takes effect here.
    urlPolicyHelper.setSyncBaseUrl(getBaseURL());
    return urlPolicyHelper.getRedirectedUrl(aUrl, this.baseURL);
  }

  public boolean isLazyPersistence() { return this.lazyPersistence; }

  /**
   * 
   * @param lazyPersistence
   * 
   */
  public void setLazyPersistence(boolean lazyPersistence) {
    this.lazyPersistence = lazyPersistence;
  }

  /**
   * 
   * @return whether persistent data is encrypted
   * 
   */
  public boolean isEnableEncryption() { return this.enableEncryption; }


  public void setEnableEncryption(boolean enableEncryption) {
    this.enableEncryption = enableEncryption;
  }

  /**
   * Returns the file encryption key provided by the platform.
   */
  public String getFileEncryptionKey() {
    // The key comes from the platform, not from this instance's fields.
    return Platform.getInstance().getFileEncryptedKey();}
}
