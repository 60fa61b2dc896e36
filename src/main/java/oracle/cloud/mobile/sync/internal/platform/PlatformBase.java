/*
 * Declares the platform-specific services that the sync code reaches through one base type: random
 * strings, HTTP streaming setup, Base64 encoding, device ids, refresh and cache-size timers,
 * folder paths, store creation, key and resource access, offline detection and backend identity
 * values. Subclasses supply every abstract member, and the base class itself only keeps a settable
 * folder path and logs its own construction.
 */
package oracle.cloud.mobile.sync.internal.platform;

import java.io.InputStream;
import java.net.HttpURLConnection;

import oracle.cloud.mobile.sync.internal.ConfigFileHelper;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;

public abstract class PlatformBase {

	/**
	 * The constructor only logs at INFO level. Any exception thrown while logging is printed,
	 * logged as an error and rethrown as a SyncException, so the subclass constructor fails with
	 * that exception.
	 */
	protected PlatformBase() {

		try {
			if (Logger.isLoaggable(Logger.INFO)) {
				Logger.info(TAG, "PlatformBase c`tor");
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			if (Logger.isLoaggable(Logger.ERROR)) {
				Logger.error(TAG, "Error in PlatformBase initilization");
			}
			throw new SyncException("Error in PlatformBase einitilization");
		}
	}

	/**
	 * Instance initializers run before the constructor body, so TAG is already set when the
	 * constructor logs. The substring drops the package name and its dot, which leaves
	 * PlatformBase.
	 */
	private String TAG = PlatformBase.class.getName().substring(
			PlatformBase.class.getPackage().getName().length() + 1);

	protected String applicationFolderPath;

	public void setApplicationFolderPath(String folderPath) {
		applicationFolderPath = folderPath;
	}

	protected abstract String generateRandomString();

	public abstract void setFixedLengthStreamingMode(HttpURLConnection connection, int contentSize);

	public abstract String base64EncodeToString(byte[] data);

	public abstract java.lang.String getUniqueId();

	public abstract void startRefreshTimer(long refreshInterval, SyncCacheLifeCycleListener listener);

	public abstract void stopRefreshTimer();

	public abstract void startCountCacheSizeTimer(long firstDelayTime, long interval);

	public abstract void stopCountCacheSizeTimer();

	public abstract String getAppFolderPath();

	public abstract SyncStore createSyncStore();

	protected abstract String loadApplicationFolderPath();

	public abstract String getFileEncryptedKey();

	public abstract InputStream getResource(String resourceName);

	public abstract void setupDeviceMonitor();

	public abstract boolean isDeviceOffline();

	public abstract boolean isInMCSMode();

	public abstract String getOAuthToken();

	public abstract String getMBEName();

	public abstract String getMBEVersion();

	public abstract String getMBEID();

	/**
	 * Returns null unless a subclass overrides it.
	 */
	public ConfigFileHelper loadXML(InputStream inputStream, String rootElement) {
		return null;
	}
}
