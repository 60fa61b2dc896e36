package oracle.cloud.mobile.sync.internal.store;

/**
 * The lookup is named fromValue here, not forInt as in the other store enums. An unlisted code
 * throws IllegalArgumentException.
 */
public enum ResourceType {
    ITEM(0x00),
    COLLECTION(0x01),
    FILE(0x02);

    private int value;

    private ResourceType(final int inVal) {
        value = inVal;
    }

    /**
     * Parse the integer into the enum value
     * 
     * @param value
     * @return The enum value
     */
    public static ResourceType fromValue(int value) {
        for (ResourceType resourceType : values()) {
            if (resourceType.value == value) {
                return resourceType;
            }
        }
        throw new IllegalArgumentException("Invalid ResourceType : " + value);
    }

    /**
     * Get the integer value of the enum
     */
    public int getValue() {
        return value;
    }
}
