/*
 * Constant header names and header values for sync requests and responses. Each policy header is
 * grouped with the string values it may carry, named to match SyncPolicy's int constants.
 */
package oracle.cloud.mobile.sync;

public interface SyncHttpHeaders {
    //header returned in response for fetch requests
    public static final String LAST_SYNC_TIME_HEADER = "X-Sync-Last-Sync-Time";
    /**
     * Response headers whose values report the cache hit and miss counts.
     */
    public static final String CACHE_HIT_COUNT_HEADER = "X-Sync-Cache-Hit-Count";
    public static final String CACHE_MISS_COUNT_HEADER = "X-Sync-Cache-Miss-Count";


    /**
     * Header carrying the fetch policy; the seven constants that follow are its allowed values,
     * one for each FETCH_POLICY_ code in SyncPolicy.
     */
    public static final String FETCH_POLICY_HEADER = "X-Sync-Fetch-Policy";
    public static final String FETCH_POLICY_FETCH_FROM_CACHE = "from-cache";
    public static final String FETCH_POLICY_FETCH_FROM_SERVICE = "from-service";
    public static final String FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE = "from-service-if-online";
    public static final String FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS = "service-on-cache-miss";
    public static final String FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY = "service-on-cache-miss-or-expiry";
    public static final String FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH = "form-cache-schedule-refresh";
    public static final String FETCH_POLICY_FETCH_WITH_REFRESH = "fetch-with-refresh";

    /**
     * Eviction policy header, followed by its two values.
     */
    public static final String EVICTION_POLICY_HEADER = "X-Sync-Eviction-Policy";
    public static final String EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP = "evict-on-exipiry-at-startup";
    public static final String EVICTION_POLICY_MANUAL_EVICTION = "manual-eviction";

    /**
     * Expiration policy header and its three values.
     */
    public static final String EXPIRATION_POLICY_HEADER = "X-Sync-Expiration-Policy";
    public static final String EXPIRATION_POLICY_EXPIRE_ON_RESTART = "expire-on-restart";
    public static final String EXPIRATION_POLICY_NEVER_EXPIRE = "never-expire";
    public static final String EXPIRATION_POLICY_EXPIRE_AFTER = "expire-after";
    /**
     * A separate header name that goes with the expire-after value and carries the duration,
     * mirroring SyncPolicy's expireAfter field.
     */
    public static final String EXPIRATION_POLICY_EXPIRE_AFTER_DURATION_HEADER = "X-Sync-Expire-After-Duration";

    /**
     * Update policy header with its two values: update only when online, or queue the update while
     * offline.
     */
    public static final String UPDATE_POLICY_HEADER = "X-Sync-Update-Policy";
    public static final String UPDATE_POLICY_UPDATE_IF_ONLINE = "update-if-online";
    public static final String UPDATE_POLICY_QUEUE_IF_OFFLINE = "queue-if-offline";

    /**
     * Conflict resolution policy header; its three values match SyncPolicy's 500-series codes.
     */
    public static final String CONFLICT_RESOLUTION_POLICY_HEADER = "X-Sync-Conflict-Resolution-Policy";
    public static final String CONFLICT_RESOLUTION_POLICY_CLIENT_WINS = "client-wins";
    public static final String CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT = "preserve-conflict";
    public static final String CONFLICT_RESOLUTION_POLICY_SERVER_WINS = "server-wins";

    /**
     * Header name with no value constants, unlike the policy headers above.
     */
    public static final String DONT_CACHE_HEADER = "X-Sync-Dont-Cache";

    /**
     * Header name for a file path carried in the stream.
     */
    public static final String FILE_PATH_IN_STREAM_HEADER = "X-Sync-File-Path-In-Stream";

    /**
     * Refresh policy header and its three values; the interval goes in its own header.
     */
    public static final String PERIODIC_REFRESH_POLICY_HEADER = "X-Sync-Refresh-Policy";
    public static final String PERIODIC_REFRESH_POLICY_REFRESH_NONE = "refresh-none";
    public static final String PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP = "refresh-expired-item-on-start-up";
    public static final String PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS = "periodically-refresh-expired-items";
    public static final String PERIODIC_REFRESH_INTERVAL_HEADER = "X-Sync-Refresh-Interval";

    /**
     * Header name for a correlation id.
     */
    public static final String CORRELATION_ID = "X-Sync-Correlation-Id";
}
