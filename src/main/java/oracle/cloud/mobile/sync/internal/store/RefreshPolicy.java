package oracle.cloud.mobile.sync.internal.store;

/**
 * Plain int constants rather than an enum; there is no lookup here that rejects other values.
 */
public class RefreshPolicy {
    /**
     * Indicates that there is no refresh policy set.
     */
    public static final int NONE_REFRESH       = 0x00;

    /**
     * Indicates that there is a refresh policy in place that will automatically
     * periodically refresh this resource collection.
     */
    public static final int PERIODICAL_REFRESH = 0x01;

}
