/*
 * Works out the on-disk folder for cached sync files and measures how large it has grown. The
 * folder is built from the settings path or the app folder, plus the backend name and version in
 * MCS mode, and is created if missing. checkCacheSize records the measured size and asks the
 * synchronizer worker to purge when it exceeds the configured maximum. preventCacheOverLimit reads
 * that recorded size to restart the platform's cache-size timer once it passes 90% of the maximum.
 */
package oracle.cloud.mobile.sync.internal.store;

import java.io.File;

import oracle.cloud.mobile.sync.SynchronizerSettings;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;

public class SyncFileStore {
    private final static String           INTERNAL_FILE_FOLDER = "SCFileStorage";
    private final static String           INTERNAL_SyncCache_FOLDER = "SyncCache";
    private int checkCacheCount=0;
    /**
     * Stays 0 until checkCacheSize runs with settings present, so preventCacheOverLimit does
     * nothing before then.
     */
    private long lastCheckedCacheSize=0;

    /**
     * Strips the package prefix and its dot from the class name, leaving "SyncFileStore".
     */
    private static String TAG = SyncFileStore.class.getName().substring(SyncFileStore.class.getPackage().getName().length() + 1);

    public SyncFileStore() {
        super();
    }



    public String getFileCacheFolderPath() {
        String fileStorePath=null;
        if (getSettings() != null)
            fileStorePath = getSettings().getFileStorageFolderPath();

        // Construct the file storage directory based on the application context.  Every application
        // has its own area of cache.
        String file_path  = "";

        // Example: with no settings path and app folder "/data/app", the base becomes
        // "/data/app/SyncCache/", and the final path is "/data/app/SyncCache/SCFileStorage/"
        // outside MCS mode.
        if (fileStorePath == null || fileStorePath.length()<1) {
            if (Platform.getInstance().getAppFolderPath().endsWith("/")) {
                file_path = Platform.getInstance().getAppFolderPath() + INTERNAL_SyncCache_FOLDER + "/";
            }
            else {
                file_path = Platform.getInstance().getAppFolderPath() + "/" + INTERNAL_SyncCache_FOLDER + "/";
            }
        }
        else {
            if (fileStorePath.endsWith("/"))
                file_path = fileStorePath;
            else
                file_path = fileStorePath+"/";

        }

        // Check if we have the appropriate backend information for setting up a directory to store the file cache.
        if (Platform.getInstance().isInMCSMode() &&
                Platform.getInstance().getMBEName() != null && Platform.getInstance().getMBEVersion() != null) {
            // Gives each backend name and version its own subfolder, but only when both values are
            // non-null.
            file_path = file_path + Platform.getInstance().getMBEName() + "/" + Platform.getInstance().getMBEVersion() + "/";
        }
        file_path = file_path + INTERNAL_FILE_FOLDER + "/";

        // create dir in case
        File file = new File(file_path);
        if (!file.isDirectory())
        {
            // The result of mkdirs is not checked, so the path is returned even if creation fails.
            file.mkdirs();
        }
        return file_path;
    }


    public void checkCacheSize()
    {
        // The counter goes up on every call, even when there are no settings and nothing is
        // measured.
        checkCacheCount = checkCacheCount + 1;
        if (getSettings() != null) {
            lastCheckedCacheSize = totalCacheSize();
            if (Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(TAG, "checkCacheSize, size=" + lastCheckedCacheSize);
            }

            if (lastCheckedCacheSize > getSettings().getMaxCacheSize()) {
                if (Logger.isLoaggable(Logger.DEBUG)) {
                    Logger.debug(TAG, "checkCacheSize purge");
                }
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().purge();
            }
        }
    }

    public void preventCacheOverLimit()
    {
        if (Logger.isLoaggable(Logger.DEBUG)) {
            Logger.debug(TAG, "preventCacheOverLimit");
        }
        // Example: with a maximum of 1000, a last size above 900 restarts the timer.
        if (getSettings() != null && lastCheckedCacheSize>0.9*getSettings().getMaxCacheSize()) {
            if (Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(TAG, "preventCacheOverLimit approaching limit triggered, size=" + lastCheckedCacheSize);
            }
            Platform.getInstance().stopCountCacheSizeTimer();
            // Stopping the timer first keeps a second one from starting; the new timer is started
            // with 5000 and 120000.
            Platform.getInstance().startCountCacheSizeTimer(5000, 2*60*1000);
        }
    }
    public long getLastTimeCacheSize()
    {
        return lastCheckedCacheSize;
    }

    public int getCheckCacheCount()
    {
        return checkCacheCount;
    }
    public long totalCacheSize()
    {
        // Finding the path also creates the folder, so exists is normally true here.
        String filePath = getFileCacheFolderPath();
        if (Logger.isLoaggable(Logger.DEBUG)) {
            Logger.debug(TAG,"filePath: "+filePath);
        }
        File directory = new File(filePath);
        long length = 0;
        if (directory.exists()) {
            // Only plain files directly in the folder are counted; subfolders and their contents
            // are not added.
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
            }
        }

        return length;
    }

    private SynchronizerSettings getSettings()
    {
        // Returns null when no worker exists, which turns the cache checks above into no-ops.
        if (SynchronizerWorkerManager.getManager().getSynchronizerWorker() == null) return null;
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings();
    }
}
