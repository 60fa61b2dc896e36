/*
 * Callback interface for state transitions. DeviceManager's changeState calls only onStateChange.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

public interface OnDeviceChangeStateListener {
    /**
     * @param e :states of the device
     */
    void onStateChange(DeviceStateChangeEventData e);

    void onBusyState(DeviceStateChangeEventData e);

    void onCriticalState(DeviceStateChangeEventData e);

    void onRegularState(DeviceStateChangeEventData e); 

    void onExcelentState(DeviceStateChangeEventData e);
}
