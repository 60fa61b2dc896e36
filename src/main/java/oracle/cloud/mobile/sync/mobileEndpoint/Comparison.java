package oracle.cloud.mobile.sync.mobileEndpoint;

/**
 * Query operators defined for using in query statements when
 * fetching collections.
 */
public enum Comparison {

    /**
     * "Equals"
     */
    Equals,

    /**
     * "Not Equals to"
     */
    NotEquals,

    /**
     * "Less Than"
     */
    LessThan,

    /**
     * "Greater Than"
     */
    GreaterThan,

    /**
     * "Less Than or Equal to "
     */
    LessThanOrEqual,

    /**
     * "Greater or Equal to "
     */
    GreaterThanOrEqual
}
