package oracle.cloud.mobile.sync.internal.store;

/**
 * Kinds of pending local change, keyed by integer code. forInt rejects any code not listed here
 * with IllegalArgumentException, so codes must stay stable and unique.
 */
public enum OfflineState {
    NoOfflineUpdates(0x00),
    CreatePending(0x01),
    UpdatePending(0x02),
    PatchPending(0x03),
    DeletePending(0x04);

    private int value;

    private OfflineState(final int inVal) {
        value = inVal;
    }

    /**
     * Parse the integer into the enum value
     *
     * @param value
     * @return The enum value
     */
    public static OfflineState forInt(int value) {
        for (OfflineState offlineState : values()) {
            if (offlineState.value == value) {
                return offlineState;
            }
        }
        throw new IllegalArgumentException("Invalid OfflineState : " + value);
    }

    /**
     * Get the integer value of the enum
     */
    public int getValue() {
        return value;
    }
}
