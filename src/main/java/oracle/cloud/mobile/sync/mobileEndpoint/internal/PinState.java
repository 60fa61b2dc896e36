/*
 * Maps pin states to fixed integer codes and back, so a state can be stored as a number and
 * restored.
 */
package oracle.cloud.mobile.sync.mobileEndpoint.internal;

public enum PinState
{
    UnPinned(0), Pinned(1), PinnedAnciliary(2);

    private int value;

    private PinState(int value)
    {
	this.value = value;
    }

    /**
     * Scans values() in turn; an unknown code such as 3 throws IllegalArgumentException instead of
     * returning null.
     */
    public static PinState forInt(int value)
    {
	for (PinState pinState : values())
	{
	    if (pinState.value == value)
	    {
		return pinState;
	    }
	}
	throw new IllegalArgumentException("Invalid PinState : " + value);
    }

    public int getValue()
    {
	return value;
    }
}
