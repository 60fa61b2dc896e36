package oracle.cloud.mobile.sync.internal.devicestate;

/**
 * Receives platform event data; DeviceManager.getController returns the instance that implements
 * it.
 */
public interface DeviceController {
    /**
     * Battery status changed
     */
    void onBatteryChanged(EventData data);

    /**
     * Call state changed
     */
    void onCallEvent(EventData data);

    /**
     * Change in the connectivity
     */
    void onCommEvent(EventData data);

    /**
     * Change in app state
     */
    void onAppStateEvent(EventData data);
}
