/*
 * Reproduces several device-state cases. Each test first resets the monitor with freshMonitor,
 * then drives it with battery broadcasts through the DeviceStateTest helpers. It then checks one
 * of three things: the monitor's operating state, the agent's device-state string, or the
 * pinned-resource sync that depends on them. Pinning helpers such as save, fetch, changeOnBackend
 * and await come from PinningTest, and the shared sync comes from BackendTestBase.
 */
package oracle.cloud.mobile.sync;

import static oracle.cloud.mobile.sync.DeviceStateTest.battery;
import static oracle.cloud.mobile.sync.DeviceStateTest.freshMonitor;
import static oracle.cloud.mobile.sync.DeviceStateTest.send;
import static oracle.cloud.mobile.sync.PinningTest.await;
import static oracle.cloud.mobile.sync.PinningTest.cachedName;
import static oracle.cloud.mobile.sync.PinningTest.changeOnBackend;
import static oracle.cloud.mobile.sync.PinningTest.fetch;
import static oracle.cloud.mobile.sync.PinningTest.save;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import java.lang.reflect.Field;
import java.util.List;

import oracle.cloud.mobile.sync.internal.ConnectivityInfo.OperatingState;
import oracle.cloud.mobile.sync.internal.DeviceMonitor;
import oracle.cloud.mobile.sync.internal.devicestate.DeviceManager;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.PinPriority;

import org.junit.Test;

/** Faults running J17 and J7 showed in the device state and its use. */
public class DeviceStateFaultTest extends BackendTestBase {

    @Test
    public void hotFlatBatteryStaysCriticalAndBatteryLowKeepsTheAgentCritical() throws Exception {
        DeviceMonitor monitor = freshMonitor(sync, "hot");
        // Level 3 on a scale of 100 at 460 tenths of a degree (46.0 °C) while discharging, which
        // the monitor reports as Critical.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 3, 460);
        assertEquals(OperatingState.Critical, monitor.getOperatingState());
        assertEquals("CRITICAL", DeviceManager.getAgent().deviceState());
        // A battery-low broadcast arriving on top of the critical reading must not move the agent
        // off CRITICAL.
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals("CRITICAL", DeviceManager.getAgent().deviceState());
        // Charging at 80 percent and 25.0 °C returns the agent to REGULAR.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 80, 250);
        assertEquals("REGULAR", DeviceManager.getAgent().deviceState());
    }

    @Test
    public void restrictedBackgroundSyncSkipsOnlyNormalPriority() throws Exception {
        freshMonitor(sync, "restricted");
        MobileEndpoint endpoint = sync.openMobileEndpoint("restricted", "items", Item.class);
        Item high = fetch(endpoint, save(endpoint, "lime", 1));
        Item normal = fetch(endpoint, save(endpoint, "pear", 2));
        high.pinResource(PinPriority.High);
        normal.pinResource(PinPriority.Normal);
        changeOnBackend(high, "lime 2");
        changeOnBackend(normal, "pear 2");
        // 10 percent while discharging lies under the default 15 threshold but above 5, so the
        // state is Restricted, as DeviceStateTest shows.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 250);
        // Under Restricted, only the High-priority pin is asserted to refresh; the Normal one must
        // keep its cached name.
        sync.synchronizePinnedResource(true);
        await(endpoint, high, "lime 2");
        assertEquals("pear", cachedName(endpoint, normal)); // queued after any refresh
        // Ends on a charging 80 percent reading; freshMonitor resets only the deviceMonitor field,
        // not the DeviceManager agent.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 80, 250);
    }

    /** Every Synchronization initializes the synchronizer again; the monitor keeps one client. */
    @Test
    public void oneMonitorClientForEveryStart() throws Exception {
        DeviceMonitor monitor = freshMonitor(sync, "clients");
        newSynchronization().openMobileEndpoint("clients", "again", Item.class);
        // Reads the private connectivityListeners list by reflection; a size other than 1 means
        // the second start added another listener.
        Field listeners = DeviceMonitor.class.getDeclaredField("connectivityListeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(monitor)).size());
    }
}
