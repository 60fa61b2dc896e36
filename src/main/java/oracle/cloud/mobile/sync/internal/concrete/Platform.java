package oracle.cloud.mobile.sync.internal.concrete;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.sync.internal.ConfigFileHelper;
import oracle.cloud.mobile.sync.internal.DeviceMonitor;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.platform.PlatformBase;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationChallenge;
import oracle.idm.mobile.auth.OMAuthenticationCompletionHandler;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.logout.OMLogoutCompletionHandler;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Android implementation of PlatformBase, with one instance per process reached through
 * getInstance(). init must run before anything reads the context, the folder path or the
 * preferences.
 */
public final class Platform extends PlatformBase {

    private Context context;

    private MBEHandler mbeHandler = new MBEHandler();

    /**
     * private constructor
     */
    private Platform() {
    }

    /**
     * Get the singleton instance
     * @return Platform instance
     */
    public static Platform getInstance() {
        // The holder class is initialized on the first call, so the instance is created lazily,
        // and class initialization makes that creation thread-safe.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private Inner class that holds the single instance of the class.
     */
    private static class SingletonHolder {
        /**
         * The singleton instance
         */
        public static final Platform INSTANCE = new Platform();
    }

    /**
     * Initialize the platform singleton, for example, with the app context.
     * @param context platform context
     */
    public void init(Context context) {
        // The context is kept for device monitoring, connectivity checks and asset reads.
        this.context = context;
        applicationFolderPath =context.getFilesDir().getPath();
        if (context != null)
            mPreference = context.getSharedPreferences(mSharedPreferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Setup the device monitor.
     */
    @Override
    public void setupDeviceMonitor() {
        // One client object receives operating-state, new-connectivity and connectivity events.
        DeviceMonitor dm = DeviceMonitor.getInstance();
        // A monitor that was registered before has its client already: initialize runs again for
        // every Synchronization, and each extra client would replay the offline queue once more.
        if (!dm.register(context, true)) {
            return;
        }
        DeviceMonitorClient deviceMonitorClient = new DeviceMonitorClient();
        dm.addOperatingStateListener(deviceMonitorClient);
        dm.addNewConnectivityListener(deviceMonitorClient);
        dm.addConnectivityListener(deviceMonitorClient);
    }


    /**
     * Each registered header handler is added as an MBE. Once any is added, isInMCSMode() returns
     * true, which changes how loadXML reads the config and where getDBPath puts the database.
     */
    public void initMCSHeaderHandler(MCSHeaderHandler request) {
        mbeHandler.addNewMBE(request);
    }


    public void refreshMBE(String mbeName, String mbeVersion) {
        mbeHandler.refreshCurrentMBE(mbeName, mbeVersion);
    }

    /**
     * Return true if the app is in MCS mode, i.e. at least one MBE has been registered.
     * @return true if in the MCS context
     */
    @Override
    public boolean isInMCSMode() {
        return !mbeHandler.isMBEListEmpty();
    }

    /**
     * Get the OAuth token of the current MBE
     * @return OAuth Token
     */
    @Override
    public String getOAuthToken() {
        // The token and the other MBE values below come from whichever MBE mbeHandler currently
        // reports.
        return mbeHandler.getCurrentMBE().getOAuthToken();
    }

    /**
     * Get the social provider id
     * @return provider id
     */
    public String getSocialIdentityProvider(){
        return mbeHandler.getCurrentMBE().getSocialIdentityProvider();
    }

    /**
     * Get social access token
     * @return token
     */
    public String getSocialAcessToken(){
        return mbeHandler.getCurrentMBE().getSocialAcessToken();
    }


    /**
     * Get the version of the current MBE
     * @return MBE version
     */
    @Override
    public String getMBEVersion() {
        return mbeHandler.getCurrentMBE().getMBEVersion();
    }

    /**
     * Get the name of the current MBE
     * @return MBE name
     */
    @Override
    public String getMBEName() {
        return mbeHandler.getCurrentMBE().getMBEName();
    }

    /**
     * Get the id of the current MBE
     * @return MBE id
     */
    @Override
    public String getMBEID() {
        return mbeHandler.getCurrentMBE().getMBEID();
    }

    /**
     * Creates the store for the sync manager.
     *
     * @return SyncStore instance
     */
    @Override
    public SyncStore createSyncStore() {
        return new SQLiteSyncStore();
    }

    /**
     * Returns the salt itself as the password; no key is derived from it.
     *
     * @param salt the text to return as the password
     * @return the password.
     */
    public char[] getGeneratedPassword(String salt) {
        return salt.toCharArray();
    }

    /**
     * A hook to control HttpURLConnection content sizes where needed
     * @param connection http connection
     * @param contentSize content size for the http request
     */
    @Override
    public void setFixedLengthStreamingMode(HttpURLConnection connection, int contentSize) {
        // In fixed-length mode the body is sent unchunked and must be exactly contentSize bytes
        // long.
        connection.setFixedLengthStreamingMode(contentSize);
    }

    /**
     * Return a base64 encoding of the input as a string.
     * @param data byte array to be encoded
     * @return base 64 encoding as String
     */
    @Override
    public String base64EncodeToString(byte[] data) {
        // NO_WRAP leaves no line breaks in the output, so the result stays on one line, for
        // example in an HTTP header.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Return the platform file system folder that will be used to create the SqliteDB and the file system cache folders.
     *
     * @return Path as string
     */
    @Override
    public String loadApplicationFolderPath() {
        return applicationFolderPath;
    }

    /**
     * Return a unique ID to be used in generating internal IDs during sync.
     *
     * @return unique id
     */
    @Override
    public String getUniqueId() {
        // A random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    /**
     * new Handler() binds to the looper of the thread that builds the Platform, so the first
     * getInstance() call needs a thread with a Looper. Refresh callbacks are posted to that
     * looper.
     */
    private Handler refreshHandler = new Handler();
    private StoppableRunnable refreshRunnable;
    /**
     * Start a recurring time in the platform
     *
     * @param interval    the calling interval
     * @param callback the callback that need to be invoked
     */
    @Override
    public void startRefreshTimer(final long interval, final SyncCacheLifeCycleListener callback) {
        // Any earlier refresh chain is stopped first, so only one chain reschedules itself. The
        // first refresh runs after interval. Each later one is posted only when
        // onCacheRefreshCompleted arrives, so interval is measured from the end of the previous
        // refresh, not at a fixed rate.
        Logger.debug("startRefreshTimer", "===Thread=" + Thread.currentThread());
        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }
        if (refreshRunnable != null) {
            refreshRunnable.stop();
        }

        // The wrapper catches and logs listener exceptions, so a failing callback cannot keep the
        // chain from rescheduling in onCacheRefreshCompleted. It reschedules its own chain's
        // runnable, not one a later start has put in the field.
        final StoppableRunnable[] chain = new StoppableRunnable[1];
        final SyncCacheLifeCycleListener wrapCallback = new SyncCacheLifeCycleListener() {
            @Override
            public void onResourceRefreshed(SyncResource resource) {
                if (callback != null) {
                    try {
                        callback.onResourceRefreshed(resource);
                    } catch (Exception e) {
                        Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!", e);
                    }
                }
            }

            @Override
            public void onResourceUpdatedInBackground(SyncResource resource, SyncError error) {
                Logger.info("AFDM", "onResourceUpdatedInBackground===send");
                if (callback != null) {
                    try {
                        callback.onResourceUpdatedInBackground(resource, error);
                    } catch (Exception e) {
                        Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!", e);
                    }
                }
            }

            @Override
            public void onCacheRefreshCompleted() {
                if (callback != null) {
                    try {
                        callback.onCacheRefreshCompleted();
                    } catch (Exception e) {
                        Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!", e);
                    }
                }
                // This is the only place the refresh is rescheduled. Once the runnable is stopped,
                // the chain ends here.
                if (!chain[0].isStopped()) {
                    refreshHandler.postDelayed(chain[0], chain[0].getInterval());
                }
            }
        };

        refreshRunnable = chain[0] = new StoppableRunnable() {
            @Override
            public void fire() {
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().refreshStorage(wrapCallback);
            }

            @Override
            public long getInterval() {
                return interval;
            }
        };
        refreshHandler.postDelayed(refreshRunnable, interval);
    }

    /**
     * Stopping only sets a flag. A message already posted still runs, but run() sees the flag and
     * skips fire().
     */
    @Override
    public void stopRefreshTimer() {
        if (refreshRunnable != null) {
            refreshRunnable.stop();
        }
    }

    /**
     * Runnable with a one-way stop flag. It cannot be restarted, so each start call creates a new
     * instance. The flag is volatile so that a stop from another thread is seen on the looper
     * thread.
     */
    private abstract class StoppableRunnable implements Runnable {
        private volatile boolean mIsStopped = false;

        public abstract void fire();

        public abstract long getInterval();

        @Override
        public void run() {
            if (!isStopped()) {
                fire();
            }
        }

        public boolean isStopped() {
            return mIsStopped;
        }

        private void setStopped(boolean isStop) {
            if (mIsStopped != isStop) {
                mIsStopped = isStop;
            }
        }

        public void stop() {
            setStopped(true);
        }
    }

    @Override
    public String getAppFolderPath() {
        if (applicationFolderPath == null) {
            applicationFolderPath = loadApplicationFolderPath();
        }
        return applicationFolderPath;
    }

    @Override
    public ConfigFileHelper loadXML(InputStream inputStream, String rootElement) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations keeps DTDs and external entities out of the parse. A
            // parser that does not know this feature keeps its defaults and parsing still goes
            // ahead.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the parser does not support this feature
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            doc.getDocumentElement().normalize();
            // In plain mode the element named rootElement is the settings root. In MCS mode it is
            // config/mobileBackend/synchronization of the current MBE. Any exception is logged and
            // yields null.
            if (!isInMCSMode()) {
                return loadSettings(doc, rootElement);
            } else {
                return loadMCSSettings(doc);
            }
        } catch (Exception e) {
            Logger.error("loadXML", "" + e);
            e.printStackTrace();
        }
        return null;
    }

    private ConfigFileHelper loadSettings(Document doc, String rootElement) {
        NodeList nodeList = doc.getElementsByTagName(rootElement);
        // Exactly one matching element is required; none or several yield null.
        if (nodeList.getLength() != 1) {
            //Failed to find the root element
            return null;
        }
        XmlNode rootNode = new XmlNode(nodeList.item(0));
        return new ConfigFileHelper(rootNode);
    }

    private ConfigFileHelper loadMCSSettings(Document doc) {
        // Likewise exactly one config element; none or several yield null.
        NodeList rootList = doc.getElementsByTagName("config");
        if (rootList.getLength() != 1) {
            Logger.error("Platform", "Only one Node called config is allowed in the config file");
            return null;
        }
        XmlNode rootNode = new XmlNode(rootList.item(0));


        XmlNode mbeNode = loadCurrentMBENode(rootNode);
        XmlNode syncSetting = mbeNode.getChild("synchronization");
        if (syncSetting == null) {
            Logger.debug(LOG_TAG, "Synchronization setting node is empty");
            return null;
        }

        return new ConfigFileHelper(syncSetting);


    }

    /**
     * An MBE is matched on the text of its name child equal to the current MBE name; null is
     * returned when none matches.
     */
    private XmlNode loadCurrentMBENode(XmlNode rootNode) {
        // find the one that matching the name
        String currentMbeName = mbeHandler.getCurrentMBE().getMBEName();
        List mbeList = rootNode.getChildren("mobileBackend");
        for (Object obj : mbeList) {
            XmlNode mbe = (XmlNode) obj;
            XmlNode nameNode = mbe.getChild("name");
            if (nameNode.getText().equals(currentMbeName)) {
                return mbe;
            }
        }

        return null;
    }


    private Handler checkCacheSizeHandler = new Handler();
    private StoppableRunnable checkCacheSizeRunnable;

    /**
     * The first check runs after firstDelayTime. Each later check is posted after checkCacheSize()
     * returns, so interval is counted from the end of the previous check.
     */
    @Override
    public void startCountCacheSizeTimer(final long firstDelayTime, final long interval) {

        if (checkCacheSizeHandler == null) {
            checkCacheSizeHandler = new Handler();
        }
        if (checkCacheSizeRunnable != null) {
            checkCacheSizeRunnable.stop();
        }

        checkCacheSizeRunnable = new StoppableRunnable() {
            @Override
            public void fire() {
                Logger.debug("startCountCacheSizeTimer", "=== Android fire === Thread=" + Thread.currentThread());
                SyncStoreManager.getManager().getSyncFileStore().checkCacheSize();
                // this runnable, not one a later start has put in the field
                if (!isStopped()) {
                    checkCacheSizeHandler.postDelayed(this, getInterval());
                }
            }

            @Override
            public long getInterval() {
                return interval;
            }
        };
        checkCacheSizeHandler.postDelayed(checkCacheSizeRunnable, firstDelayTime);
    }

    @Override
    public void stopCountCacheSizeTimer() {
        if (checkCacheSizeRunnable != null) {
            checkCacheSizeRunnable.stop();
        }
    }

    @Override
    public boolean isDeviceOffline() {
        // A missing active network counts as offline. A network that is only connecting counts as
        // online.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads from the app's assets; a missing or unreadable file yields null.
     */
    @Override
    public InputStream getResource(String resourceFileName) {
        try {
            return context.getAssets().open(resourceFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String mEncryptedKey = null;
    private final String mCredentialStoreKey = "EncryptedKeyAlias";
    private final String mSharedPreferenceName = "TestAppPlatform";

    private SharedPreferences mPreference;

    /**
     * The key is cached in memory and persisted in private shared preferences under
     * "EncryptedKeyAlias", so it is generated once and reused across launches.
     */
    @Override
    public String getFileEncryptedKey() {
        if (mEncryptedKey != null) {
            return mEncryptedKey;
        }

        //check if there is key in store
        String encryptedKey = mPreference.getString(mCredentialStoreKey, null);

        if (encryptedKey != null) {
            mEncryptedKey = encryptedKey;
        } else {
            //generate a new key and store it in the shared preferences
            encryptedKey = generateRandomString();
            SharedPreferences.Editor ed = mPreference.edit();
            ed.putString(mCredentialStoreKey, encryptedKey);
            // commit() writes synchronously, so the key is on disk before it is returned.
            ed.commit();
            mEncryptedKey = encryptedKey;
        }

        return mEncryptedKey;
    }

    /**
     * Reads the stream to its end in 2048-byte chunks and decodes with the default charset. On
     * IOException it returns what was read so far. The stream is left open for the caller.
     */
    private String getInputStreamContent(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[2048];
        int len = -1;
        try {
            while ((len = is.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }

            bos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bos.toString();
    }


    // ////////////////////////////////////////////////////////////////////
    // OMA Platform for getting OAuth Token
    // ////////////////////////////////////////////////////////////////////
    private final boolean mOAMIssueResolved = false;
    OMMobileSecurityService mss;

    PlatformSecurityCallback mPlatformSecurityCallback;
    public static final String LOG_TAG = "Platform";


    class PlatformSecurityCallback implements OMMobileSecurityServiceCallback {

        @Override
        public void onAuthenticationCompleted(
                OMMobileSecurityService oms, OMAuthenticationContext authCxt,
                OMMobileSecurityException exception) {
        }

        @Override
        public void onAuthenticationChallenge(
                OMMobileSecurityService oms, OMAuthenticationChallenge challenge,
                OMAuthenticationCompletionHandler handler) {
        }

        @Override
        public void onLogoutChallenge(
                OMMobileSecurityService oms, OMAuthenticationChallenge challenge,
                OMLogoutCompletionHandler handler) {
        }

        @Override
        public void onLogoutCompleted(OMMobileSecurityService oms,
                                      OMMobileSecurityException exception) {
        }

        @Override
        public void onSetupCompleted(OMMobileSecurityService oms,
                                     OMMobileSecurityConfiguration configuration, OMMobileSecurityException exception) {
        }

        @Override
        public Handler getHandler() {
            return null;
        }
    }

    ;

    protected OMAuthenticationContext authContext;
    protected ServiceProxyException exception;

    enum ServiceState {
        PRE_SETUP, SETUP_DONE, AUTH_DONE, TOKEN_RECEIVED, EXCEPTION, LOGOUT_DONE
    }

    ;

    protected boolean isValid = false;
    protected ServiceState serviceState = ServiceState.PRE_SETUP;


    protected void actOnState() {

    }
    protected String mUserName;
    protected String mTenantName;


    private SecureRandom random = new SecureRandom();

    @Override
    protected String generateRandomString() {
        // Returns 16 printable ASCII chars ('!' to '~') drawn from SecureRandom, so the string is
        // 16 bytes in any charset: the AES key size SyncFileEncryption needs.
        int fixedLength = 16;
        char[] buff = new char[fixedLength];
        for (int i = 0; i < fixedLength; ++i) {
            // This is a simplistic way of generating random characters
            char c = (char) ('!' + random.nextInt(94));
            buff[i] = c;
        }
        return new String(buff);
    }
}
