package oracle.cloud.mobile.sync.internal;

/**
 * Declares only the cache hit and miss counters, with the same signatures as Synchronizer.
 * Synchronizer does not extend this interface.
 */
public interface SynchronizerTest {
    /**
     * Get the number of times the cache was used to return resources to the UI.  Note that this is reset every time the synchronizer is initialized.
     * @return number of times resources were returned from the cache
     */
    public int getCacheHitCount();

    /**
     * Get the number of times the cache was not used because a resource was not found.  Note that this is reset every time the synchronizer is initialized.
     * @return number of times a cache was requested but nothing found
     */
    public int getCacheMissCount();
}
