package oracle.cloud.mobile.sync.mobileEndpoint;

/**
 * The pin priorities for the pinned resources.
 * The priorities are Normal and High.
 */
public enum PinPriority {
    /**
     * These ints are what forInt maps back from, so changing them changes lookups.
     */
    Normal(0),
    High(1);

    // Integer value for the PinPriority
    private int value;

    /**
     * @param nVal value for this PinPriority object.
     */
    private PinPriority(int nVal) {
        value = nVal;
    }

    /**
     * create the PinPriority object from the integer value
     * @param nVal the value of PinPriority the caller is looking for
     * @return PinPriority object
     */
    public static PinPriority forInt(int nVal) {
        // Linear search over the constants: forInt(1) gives High, and any value other than 0 or 1
        // throws IllegalArgumentException.
        for(PinPriority pinPriority: values()) {
            if(pinPriority.value == nVal) {
                return pinPriority;
            }
        }
        throw new IllegalArgumentException("Invalid PinPriority : " + nVal);
    }

    /**
     * @return the integer value
     */
    public int getValue() {
        return value;
    }
}
