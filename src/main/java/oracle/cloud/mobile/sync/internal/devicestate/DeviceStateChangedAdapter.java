package oracle.cloud.mobile.sync.internal.devicestate;

/**
 * This implementation of device state changed interface. Clients who listen for
 * event can choose to only override interesting ones
 * 
 *
 */

public class DeviceStateChangedAdapter implements OnDeviceChangeStateListener {

    /**
     * Every callback is a no-op, so subclasses override only the ones they need. DeviceManager
     * invokes only onStateChange.
     */
    @Override
    public void onStateChange(DeviceStateChangeEventData e) {
    }

    @Override
    public void onBusyState(DeviceStateChangeEventData e) {
    }

    @Override
    public void onCriticalState(DeviceStateChangeEventData e) {
    }

    @Override
    public void onRegularState(DeviceStateChangeEventData e) {
    }

    @Override
    public void onExcelentState(DeviceStateChangeEventData e) {
    }

}
