/*
 * Lets code outside the state machine read device state and register for changes.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

public interface DeviceStateAgent {
    void addStateChangeListener(OnDeviceChangeStateListener listener);

    void removeStateChangeListener(OnDeviceChangeStateListener listener);

    String deviceState();

    int commStatus();
    
    boolean isOffline();
}
