/*
 * A mutable bundle of five policy choices (fetch, expiration, eviction, update and conflict
 * resolution), plus an expire-after value and a no-cache flag. Each choice is an int code from the
 * constants here, grouped by hundreds: 1xx fetch, 2xx expiration, 3xx eviction, 4xx update and 5xx
 * conflict. The setters store any int without checking it. The static factories start from the
 * defaults and change one or two fields. copy() returns an independent instance with every field
 * duplicated.
 */
package oracle.cloud.mobile.sync;

public final class SyncPolicy {

  /**
   * Fetch codes run from 100 to 106. Compare them against the named constants, since the numeric
   * order has no meaning here.
   */
  public static final int FETCH_POLICY_FETCH_FROM_CACHE = 100;
  public static final int FETCH_POLICY_FETCH_FROM_SERVICE = 101;
  public static final int FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE = 102;
  public static final int FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY = 103;
  public static final int FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS = 104;
  public static final int FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH = 105;
  public static final int FETCH_POLICY_FETCH_WITH_REFRESH = 106;

  public static final int EXPIRATION_POLICY_EXPIRE_ON_RESTART = 200;
  public static final int EXPIRATION_POLICY_NEVER_EXPIRE = 201;
  public static final int EXPIRATION_POLICY_EXPIRE_AFTER = 202;

  public static final int EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP = 300;
  public static final int EVICTION_POLICY_MANUAL_EVICTION = 301;

  public static final int UPDATE_POLICY_UPDATE_IF_ONLINE = 400;
  public static final int UPDATE_POLICY_QUEUE_IF_OFFLINE = 401;

  public static final int CONFLICT_RESOLUTION_POLICY_CLIENT_WINS = 500;
  public static final int CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT = 501;
  public static final int CONFLICT_RESOLUTION_POLICY_SERVER_WINS = 502;

  /**
   * Defaults used by the no-argument constructor and the factories: from-service-if-online,
   * expire-on-restart, manual-eviction, queue-if-offline and preserve-conflict.
   */
  private int fetchPolicy = FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE;
  private int expirationPolicy = EXPIRATION_POLICY_EXPIRE_ON_RESTART;
  private int evictionPolicy = EVICTION_POLICY_MANUAL_EVICTION;
  private int updatePolicy = UPDATE_POLICY_QUEUE_IF_OFFLINE;
  private int conflictResolutionPolicy = CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT;

  /**
   * Integer.MAX_VALUE until it is set through the setter or the six-argument constructor.
   */
  private int expireAfter = Integer.MAX_VALUE;

  /**
   * The constructors never set this flag, so copy() has to carry it over on its own.
   */
  private boolean noCache = false;

  public SyncPolicy() {
  }

  /**
   * The parameters run fetch, expiration, expireAfter, eviction, update, conflict, which is not
   * the field order. All six are ints, so a swapped argument still compiles. noCache stays false.
   */
  public SyncPolicy(int fetchPolicy, int expirationPolicy, int expireAfter, int evictionPolicy,
                    int updatePolicy, int conflictResolutionPolicy) {
    this.fetchPolicy = fetchPolicy;
    this.expirationPolicy = expirationPolicy;
    this.expireAfter = expireAfter;
    this.evictionPolicy = evictionPolicy;
    this.updatePolicy = updatePolicy;
    this.conflictResolutionPolicy = conflictResolutionPolicy;
  }

  /**
   * Each factory starts from the defaults and changes only the fields it names.
   */
  public static SyncPolicy fetchFromCacheOnlyPolicy() {
    SyncPolicy policy = new SyncPolicy();
    policy.setFetchPolicy(FETCH_POLICY_FETCH_FROM_CACHE);
    return policy;
  }

  public static SyncPolicy fetchFromServicePolicy() {
    SyncPolicy policy = new SyncPolicy();
    policy.setFetchPolicy(FETCH_POLICY_FETCH_FROM_SERVICE);
    return policy;
  }

  /**
   * Changes two fields: fetch becomes 101 and eviction becomes 300. Everything else keeps its
   * default.
   */
  public static SyncPolicy fetchFromServiceEvictOnExpiryAtStartupPolicy() {
    SyncPolicy policy = new SyncPolicy();
    policy.setFetchPolicy(FETCH_POLICY_FETCH_FROM_SERVICE);
    policy.setEvictionPolicy(EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP);
    return policy;
  }

  /**
   * Sets the update policy to 401, which is already the default. The result has the same field
   * values as new SyncPolicy().
   */
  public static SyncPolicy queueIfOfflineUpdatePolicy() {
    SyncPolicy policy = new SyncPolicy();
    policy.setUpdatePolicy(UPDATE_POLICY_QUEUE_IF_OFFLINE);
    return policy;
  }

  /**
   * get the current fetch policy.
   */
  public int getFetchPolicy() {
    return fetchPolicy;
  }

  /**
   * Set the fetch policy.
   *
   * @param fetchPolicy
   */
  public void setFetchPolicy(int fetchPolicy) {
    // No range check. A code from another group, such as 401, is stored as is.
    this.fetchPolicy=fetchPolicy;
  }

  /**
   * Get the current expiration policy.
   *
   * @return
   */
  public int getExpirationPolicy() {
    return expirationPolicy;
  }

  /**
   * set expiration policy
   *
   * @param expirationPolicy
   */
  public void setExpirationPolicy(int expirationPolicy) {
    this.expirationPolicy = expirationPolicy;
  }

  /**
   * Get the current eviction policy
   *
   * @return
   */
  public int getEvictionPolicy() {
    return evictionPolicy;
  }

  /**
   * set eviction policy
   *
   * @param evictionPolicy
   */
  public void setEvictionPolicy(int evictionPolicy) {
    this.evictionPolicy = evictionPolicy;
  }

  /**
   * Get the current update policy
   *
   * @return
   */
  public int getUpdatePolicy() {
    return updatePolicy;
  }

  /**
   * set update policy
   *
   * @param updatePolicy
   */
  public void setUpdatePolicy(int updatePolicy) {
    this.updatePolicy = updatePolicy;
  }

  /**
   * Get the current conflict resolution policy
   *
   * @return
   */
  public int getConflictResolutionPolicy() {
    return conflictResolutionPolicy;
  }

  /**
   * Set conflict resolution policy
   *
   * @param conflictResolutionPolicy
   */
  public void setConflictResolutionPolicy(int conflictResolutionPolicy) {
    this.conflictResolutionPolicy = conflictResolutionPolicy;
  }

  public int getExpireAfter() {
    return expireAfter;
  }

  public void setExpireAfter(int expireAfter) {
    this.expireAfter = expireAfter;
  }

  /**
   * Set only through this method. The six-argument constructor leaves it false.
   */
  public void setNoCache(boolean noCache) {
    this.noCache = noCache;
  }

  public boolean getNoCache() {
    return noCache;
  }

  /**
   * Builds the copy through the six-argument constructor, then copies noCache, which that
   * constructor lacks. Every field is a primitive, so later changes to either object do not affect
   * the other.
   */
  public SyncPolicy copy() {
    SyncPolicy returnPolicy = new SyncPolicy(
            this.getFetchPolicy(),
            this.getExpirationPolicy(),
            this.getExpireAfter(),
            this.getEvictionPolicy(),
            this.getUpdatePolicy(),
            this.getConflictResolutionPolicy());
    returnPolicy.setNoCache(this.getNoCache());
    return returnPolicy;
  }
}
