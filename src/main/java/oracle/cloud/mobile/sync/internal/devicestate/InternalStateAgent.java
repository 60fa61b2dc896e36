package oracle.cloud.mobile.sync.internal.devicestate;

/**
 * Provide services for internal device agent
 *
 */
interface InternalStateAgent{
    /**
     * newState must be a name DeviceManager registers: BUSY, CRITICAL or REGULAR.
     */
    void changeState(String newState);

    String callStatus();

    float batteryLevel();

    int commStatus();

    int chargingStatus();
}
