/*
 * Turns Android broadcasts for phone state, battery changes and connectivity changes into
 * EventData maps and forwards them to the DeviceController obtained from DeviceManager.
 * startListening registers the three receivers on the given Context once and pushes a polled
 * connectivity snapshot, so the controller learns the current state at start. stopListening
 * unregisters them, and the mListening flag makes repeated start or stop calls do nothing.
 * Connectivity events carry "noConnectivity", "3G" and "WiFi" flags, battery events carry the raw
 * status, health, level and scale extras, and call events carry the phone state string under
 * "STATE_KEY".
 */
package oracle.cloud.mobile.sync.internal.concrete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import oracle.cloud.mobile.sync.internal.devicestate.DeviceController;
import oracle.cloud.mobile.sync.internal.devicestate.DeviceManager;
import oracle.cloud.mobile.sync.internal.devicestate.EventData;
import oracle.cloud.mobile.sync.internal.devicestate.PlatformObserver;

public class AndroidObserver implements PlatformObserver {

	/**
	 * Strips the package name and its dot from the class name, leaving "AndroidObserver".
	 */
	private static final String TAG = AndroidObserver.class.getName().substring(
			AndroidObserver.class.getPackage().getName().length() + 1);

	/**
	 * Set only inside the synchronized start and stop methods; commReceiver also reads it to drop
	 * broadcasts that arrive after stopListening.
	 */
	private boolean mListening;
	private DeviceController mController;
	private android.content.Context mCtx;

	public AndroidObserver(android.content.Context ctx) {
		mController = DeviceManager.getController();
		mCtx = ctx;
	}

	public synchronized void startListening() {
		if (!mListening) {
			IntentFilter filterCall = new IntentFilter();
			filterCall.addAction("android.intent.action.PHONE_STATE");
			mCtx.registerReceiver(callReceiver, filterCall);

			IntentFilter filterBattery = new IntentFilter();
			filterBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
			mCtx.registerReceiver(batteryReceiver, filterBattery);

			IntentFilter filterComm = new IntentFilter();
			filterComm.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mCtx.registerReceiver(commReceiver, filterComm);
			updateCommStatus();

			// Set only after all three receivers are registered, so a second call cannot register
			// them twice.
			mListening = true;
		}
	}

	public synchronized void stopListening() {
		if (mListening) {
			// Runs only while the flag is set, because unregistering a receiver that is not
			// registered throws IllegalArgumentException.
			mCtx.unregisterReceiver(batteryReceiver);
			mCtx.unregisterReceiver(callReceiver);
			mCtx.unregisterReceiver(commReceiver);
			mListening = false;
		}
	}

	/**
	 * Polls ConnectivityManager directly instead of reading a broadcast; any exception is logged
	 * and no event is sent.
	 */
	private void updateCommStatus() {
		try {
			ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isConnected = false;
			boolean is3g = false;
			boolean isWifi = false;

			if (Logger.isLoaggable(Logger.DEBUG)) {
				Logger.debug(TAG, "comm status event");
			}

			// getNetworkInfo returns null when the device has no network of that type, which
			// leaves the flag false.
			NetworkInfo net3G = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (net3G != null) {
				is3g = net3G.isConnectedOrConnecting();
			} else {
				if (Logger.isLoaggable(Logger.DEBUG)) {
					Logger.debug(TAG, "No 3G component");
				}
			}
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				isWifi = wifi.isConnectedOrConnecting();
			} else {
				if (Logger.isLoaggable(Logger.DEBUG)) {
					Logger.debug(TAG, "No wifi component");
				}
			}

			// True when any active network is connected or connecting, independent of the two
			// per-type checks above.
			isConnected = (manager.getActiveNetworkInfo() != null && manager
					.getActiveNetworkInfo().isConnectedOrConnecting());
			if (Logger.isLoaggable(Logger.DEBUG)) {
				Logger.debug(TAG, "isConnected " + isConnected + " 3G " + is3g + " WiFi " + isWifi);
			}

			EventData data = new EventData();
			// The event carries the absence of connectivity rather than the connected state
			data.putBoolean("noConnectivity", !isConnected);
			data.putBoolean("3G", is3g);
			data.putBoolean("WiFi", isWifi);
			mController.onCommEvent(data);
		} catch (Exception ex) {
			if (Logger.isLoaggable(Logger.ERROR)) {
				Logger.error(TAG, "device configuration problems");
			}
		}
	}

	// Receives battery events
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		// Level and scale are forwarded raw; no percentage is computed here.
		public void onReceive(Context context, Intent batteryStatus) {
			// Any extra the broadcast lacks falls back to the unknown status and health, or -1 for
			// level and scale.
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			if (Logger.isLoaggable(Logger.DEBUG)) {
				Logger.debug(TAG, "onBatteryChanged status = " + status + " health = " + health + " level = " + level + " scale = " + scale);
			}

			EventData data = new EventData();
			data.putInt("status", status);
			data.putInt("health", health);
			data.putInt("scale", scale);
			data.putInt("level", level);
			mController.onBatteryChanged(data);
		}
	};

	// Receives call events
	BroadcastReceiver callReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Get call state
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (Logger.isLoaggable(Logger.DEBUG)) {
				Logger.debug(TAG, "onCall state = " + state);
			}
			EventData data = new EventData();
			data.putString("STATE_KEY", state);
			mController.onCallEvent(data);
		}
	};

	// Receives communication events
	BroadcastReceiver commReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
					&& mListening) {
				// A missing extra counts as connected.
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				NetworkInfo networkInfo = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// The flags describe the network the broadcast is about, not which networks are
				// up, so a Wi-Fi disconnect sends WiFi true alongside the noConnectivity value.
				boolean isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
				boolean is3g   = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);

				EventData data = new EventData();
				data.putBoolean("noConnectivity", noConnectivity);
				data.putBoolean("3G", is3g);
				data.putBoolean("WiFi", isWifi);
				mController.onCommEvent(data);
			} else {
				// The filter registers only CONNECTIVITY_ACTION, so this branch also covers that
				// action when it arrives after stopListening.
				if (Logger.isLoaggable(Logger.WARN)) {
					Logger.warn(TAG,
							"onReceived() called with " + intent);
				}
			}
		}
	};
}
