/*
 * Drives the device monitor through Android broadcasts sent in Robolectric, then checks the
 * operating state it derives and the state string the DeviceManager agent reports. The static
 * helpers here are shared with DeviceStateFaultTest. Every test starts with freshMonitor, which in
 * order resets the monitor singleton, starts the synchronizer, starts an AndroidObserver and
 * brings Wi-Fi up. Readings are then sent one at a time, and each result is asserted before the
 * next reading goes out.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.sync.internal.ConnectivityInfo;
import oracle.cloud.mobile.sync.internal.ConnectivityInfo.OperatingState;
import oracle.cloud.mobile.sync.internal.DeviceMonitor;
import oracle.cloud.mobile.sync.internal.concrete.AndroidObserver;
import oracle.cloud.mobile.sync.internal.devicestate.DeviceManager;
import oracle.cloud.mobile.sync.internal.devicestate.DeviceStateChangeEventData;
import oracle.cloud.mobile.sync.internal.devicestate.DeviceStateChangedAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J17: connectivity, battery, phone and storage broadcasts turned into operating states. */
public class DeviceStateTest extends BackendTestBase {

    /**
     * Idling the main looper after sending lets receivers registered on it run before the caller
     * asserts anything.
     */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scale is fixed at 100, so level reads as a percentage; temperature is in tenths of a
     * degree Celsius, so 250 is 25.0 °C.
     */
    static void battery(int status, int level, int tenthsCelsius) {
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius));
    }

    /**
     * Callers pass TelephonyManager.EXTRA_STATE_OFFHOOK or EXTRA_STATE_IDLE as the state.
     */
    static void phone(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /** Brings the Wi-Fi network up as the active one and broadcasts the change. */
    static void wifiOnline() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The Wi-Fi network is set as the ConnectivityManager's active network and also put in the
        // broadcast's extra, so both sources agree.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    /**
     * The monitor singleton outlives the test that registered it with its Application: drop it,
     * so that the synchronizer's start registers a new one with this test's Application.
     */
    static DeviceMonitor freshMonitor(Synchronization sync, String api) throws Exception {
        Field field = DeviceMonitor.class.getDeclaredField("deviceMonitor");
        field.setAccessible(true);
        // Both arguments are null: the field is static and is cleared.
        field.set(null, null);
        // The returned endpoint is discarded, since it is opened only to start the synchronizer;
        // each test passes its own api name.
        sync.openMobileEndpoint(api, "start", Item.class);
        // The observer is started on this test's Application before Wi-Fi comes up, and
        // getInstance then returns the monitor created by the start.
        new AndroidObserver(RuntimeEnvironment.getApplication()).startListening();
        wifiOnline();
        return DeviceMonitor.getInstance();
    }

    @Test
    public void broadcastsSetTheOperatingStateAndTheAgentState() throws Exception {
        DeviceMonitor monitor = freshMonitor(sync, "j17");
        final List<String> agentStates = new ArrayList<>();
        // Every state the agent reports is recorded, so the transitions can be checked as well as
        // the final state.
        DeviceManager.getAgent().addStateChangeListener(new DeviceStateChangedAdapter() {
            @Override
            public void onStateChange(DeviceStateChangeEventData e) {
                agentStates.add(e.getCurrState());
            }
        });
        // 80 percent while discharging at 25.0 °C gives Unrestricted and REGULAR.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80, 250);
        assertEquals(OperatingState.Unrestricted, monitor.getOperatingState());
        assertEquals("REGULAR", DeviceManager.getAgent().deviceState());

        // 10 percent is under the default 15 but not under 5, so the state is Restricted, which
        // the agent already reports as CRITICAL.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 250);
        assertEquals(OperatingState.Restricted, monitor.getOperatingState());
        assertEquals("CRITICAL", DeviceManager.getAgent().deviceState());
        // 3 percent is under 5, so the state is Critical.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 3, 250);
        assertEquals(OperatingState.Critical, monitor.getOperatingState());

        battery(BatteryManager.BATTERY_STATUS_CHARGING, 80, 250);
        assertEquals(OperatingState.Unrestricted, monitor.getOperatingState());
        assertEquals("REGULAR", DeviceManager.getAgent().deviceState());

        // An off-hook call gives Restricted and BUSY; going idle brings back Unrestricted and
        // REGULAR.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(OperatingState.Restricted, monitor.getOperatingState());
        assertEquals("BUSY", DeviceManager.getAgent().deviceState());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(OperatingState.Unrestricted, monitor.getOperatingState());
        assertEquals("REGULAR", DeviceManager.getAgent().deviceState());

        // The listener's last event must match the final state, and both BUSY and CRITICAL must
        // have passed through it.
        assertEquals("REGULAR", agentStates.get(agentStates.size() - 1));
        assertTrue(agentStates.contains("BUSY") && agentStates.contains("CRITICAL"));

        // The broadcast is sticky and not sent through send(), so the looper is not idled before
        // isStorageLow is read; low storage gives Critical even though the battery and phone
        // readings are good.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertTrue(monitor.isStorageLow());
        assertEquals(OperatingState.Critical, monitor.getOperatingState());
    }

    /** Battery level thresholds are in percent, as the defaults (15, 5) and the charge are. */
    @Test
    public void batteryLevelThresholdsTakeEffect() throws Exception {
        DeviceMonitor monitor = freshMonitor(sync, "levels");
        // The thresholds become 30 for restricted and 10 for critical; the call returns true when
        // they are accepted.
        assertTrue(monitor.setBatteryLevelThresholds(30, 10));
        // 20 percent is under 30 and above 10, so the state is Restricted; under the defaults (15,
        // 5) the same reading would be Unrestricted.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20, 250);
        assertEquals(OperatingState.Restricted, monitor.getOperatingState());
    }

    /** Another network in the same operating state is a new connection; no network is offline. */
    @Test
    public void networkChangesAreSeen() throws Exception {
        DeviceMonitor monitor = freshMonitor(sync, "nets");
        final List<ConnectivityInfo> seen = new ArrayList<>();
        // Existing listeners are dropped so the list receives only the Ethernet change.
        monitor.clearConnectivityListener();
        monitor.addConnectivityListener(new DeviceMonitor.ConnectivityListener() {
            public void connectivityChanged(ConnectivityInfo info) { seen.add(info); }
        });
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ethernet);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ethernet));
        // The first event carries the Ethernet type even though Wi-Fi was already up in the same
        // operating state.
        assertEquals(ConnectivityManager.TYPE_ETHERNET, seen.get(0).getType());

        // With no active network, a freshly started observer reads the device as offline, and the
        // agent reports it.
        shadowOf(cm).setActiveNetworkInfo(null);
        new AndroidObserver(app).startListening();
        assertTrue(DeviceManager.getAgent().isOffline());
    }
}
