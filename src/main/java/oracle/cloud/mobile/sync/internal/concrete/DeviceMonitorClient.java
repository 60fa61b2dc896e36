package oracle.cloud.mobile.sync.internal.concrete;

import oracle.cloud.mobile.sync.internal.ConnectivityInfo;
import oracle.cloud.mobile.sync.internal.DeviceMonitor;

/**
 * Turns device state callbacks into offline-resource sync runs.
 */
public class DeviceMonitorClient implements DeviceMonitor.OperatingStateListener,
        DeviceMonitor.NewConnectivityListener, DeviceMonitor.ConnectivityListener {

    @Override
    public void newConnectivityInfo(ConnectivityInfo newConnectivityInfo) {
        // Roaming overrides the reported state with Restricted.
        if (newConnectivityInfo.isRoaming()) {
            // when roaming, the operating state is restricted
            newConnectivityInfo.setOperatingState(ConnectivityInfo.OperatingState.Restricted);
        }
    }

    @Override
    public void operatingStateChanged(ConnectivityInfo.OperatingState newState) {
        // whenever the newState changed to Unrestricted, we then try to update the data on the cloud.
        if (newState.equals(ConnectivityInfo.OperatingState.Unrestricted)) {
            SynchronizerFactory.getSynchronizer().synchronizeOfflineResources();
        }
    }

    @Override
    public void connectivityChanged(ConnectivityInfo newConnectivityInfo) {
        // on a connectivity change, wait briefly and then try to sync offline resources with the cloud.
        if(newConnectivityInfo != null){
            // The tag is the literal string "TAG". Logger here is the same-package Logger.
            Logger.debug("TAG","=============== wake up");
            try {
                // Sleeps 5 seconds on the callback's thread. An interrupt cuts the wait short, but
                // sync still runs.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SynchronizerFactory.getSynchronizer().synchronizeOfflineResources();
        }
    }
}
