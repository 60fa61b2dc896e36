package oracle.cloud.mobile.sync.internal.store;

/**
 * Integer codes are what forInt and getValue translate between. Keep them unique, since forInt
 * returns the first declared constant with a matching code.
 */
public enum ConflictState {

    NoConflicts(0x00),
    HasConflicts(0x01),
    HasError(0x02);
    private int  value;

    private ConflictState(final int conflictState) {
        this.value = conflictState;
    }

    /**
     * Parse the integer into the enum value
     * 
     * @param value
     * @return The enum value
     */
    public static ConflictState forInt(int value) {
        for (ConflictState conflictState : values()) {
            if (conflictState.value == value) {
                return conflictState;
            }
        }
        throw new IllegalArgumentException("Invalid ConflictState : " + value);
    }

    /**
     * Get the integer value of the enum
     */
    public int getValue() {
        return value;
    }
}
