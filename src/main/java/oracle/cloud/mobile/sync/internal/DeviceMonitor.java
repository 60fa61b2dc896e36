/*
 * Watches device conditions that matter to sync: network connectivity, battery charge and
 * temperature, an optional phone call state, and low storage. It folds them into one
 * OperatingState. register attaches three broadcast receivers to a Context, and each receiver
 * works out a state for its own source. The on...Changed methods then combine the sources through
 * summarize, store the result in state and push it to OperatingStateListeners. The connectivity
 * receiver also records every distinct connection it sees and notifies NewConnectivityListeners
 * and ConnectivityListeners. All of this state lives in the one instance returned by getInstance,
 * so register must run before any broadcast arrives or isStorageLow is called, because both use
 * the saved context.
 */
package oracle.cloud.mobile.sync.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.internal.ConnectivityInfo.OperatingState;

/**
 * Monitor the device for conditions that might impact sync operations.
 */
public class DeviceMonitor {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "DeviceMonitor";

    /**
     * Set by register and cleared by unregister; getConnectivityManager and isStorageLow both read
     * it, so they need a prior register.
     */
    private Context context;
    /**
     * Indicates whether or not the monitor is registered to listen for state change broadcasts.
     */
    private boolean registered = false;
    /**
     * Indicates whether phone state is of interest for this application.
     */
    private boolean readPhoneState;

    /**
     * Indicates the top level operating state of the device.
     */
    volatile private OperatingState state = OperatingState.Unrestricted;
    /**
     * List of listeners to be notified when operating state changes.
     */
    private List<OperatingStateListener> operatingStateListeners = new ArrayList<OperatingStateListener>(1);
    /**
     * Indicates whether or not the device is online.
     */
    volatile private boolean isOnline = false;
    /**
     * Describes currently active connection. Is null if a connection is not available.
     */
    volatile private ConnectivityInfo connectivityInfo;
    /**
     * Tracks connections observed since registration.
     */
    private List<ConnectivityInfo> knownConnectionInfo = new ArrayList<ConnectivityInfo>(1);
    /**
     * List of listeners to be notified when a new connection is seen for the first time.
     */
    private List<NewConnectivityListener> newConnectivityListeners = new ArrayList<NewConnectivityListener>(1);
    /**
     * List of listeners to be notified when connectivity changes, may be associated with any connection.
     */
    private List<ConnectivityListener> connectivityListeners = new ArrayList<ConnectivityListener>(1);
    /**
     * Indicates whether or not the device is being charged.
     */
    volatile private boolean isCharging = false;

    /**
     * Matches constant values of android.telephony.TelephonyManager
     */
    volatile private int callState = 0;

    /**
     * Track storage state
     */
    volatile private boolean isStorageLow = false;

    /**
     * Holds a singleton instance of DeviceMonitor.
     */
    private static DeviceMonitor deviceMonitor;

    /**
     * Returns the device monitor singleton.
     *
     * @return the device monitor.
     */
    public static DeviceMonitor getInstance() {
        // Creates the shared instance on the first call and returns that same instance on every
        // later call.
        if (deviceMonitor == null)
            deviceMonitor = new DeviceMonitor();
        return deviceMonitor;
    }

    /**
     * Private to insure that DeviceMonitor is a singleton.
     */
    private DeviceMonitor() {
    }

    /**
     * {@link #register(android.content.Context, boolean) register}
     *
     * @param c the context this monitor is monitoring
     * @return a boolean indicating whether or not this instance has successfully registered for required broadcasts for this context
     */
    public final boolean register(Context c) {
        // Delegates with doMonitorPhones false, so phone broadcasts are never received and
        // summarize never counts a call.
        return register(c, false);
    }

    /**
     * Register for broadcasts that are necessary to determine if sync should be attempted.
     * If deviceMonitor is already registered then the call is ignored with a return of false.
     *
     * @param c               the context this monitor is monitoring
     * @param doMonitorPhones an indication that phone state is of interest to this application
     * @return a boolean indicating whether or not this instance has successfully registered for required broadcasts for this context
     */
    public boolean register(Context c, boolean doMonitorPhones) {
        // A second register while already registered returns false and keeps the first context and
        // receivers; call unregister first to switch to another context.
        if (registered) {
            return false;
        }

        boolean result = false;

        // Save the context
        context = c;

        // save whether or not phone state is of interest
        readPhoneState = doMonitorPhones;

        // register for connectivity related changes
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // One receiver instance per source is kept in a field, so unregister can pass the exact
        // same object back to the context.
        context.registerReceiver(connectivityIntentReceiver, intentFilter);

        // register to receive battery charge change notices
        IntentFilter chargingfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery receiver normally gets the
        // current status right away rather than waiting for the next change.
        context.registerReceiver(batteryChangeReceiver, chargingfilter);

        // register for phone state
        if (doMonitorPhones) {
            intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // The phone receiver is added only on request, and unregister checks the same
            // readPhoneState flag to decide whether to remove it.
            context.registerReceiver(phoneStateIntentReceiver, intentFilter);
        }

        // Set only after every receiver is registered, because unregister relies on it to know the
        // receivers exist.
        registered = true;

        result = true;

        return result;
    }

    /**
     * Unregister any previously registered broadcast listeners.
     *
     * @return true if an unregister occurred or false if the instance is not registered.
     */
    public boolean unregister() {
        // Returns false without touching the context when nothing is registered, so a second
        // unregister does nothing.
        if (!registered) {
            return false;
        }

        boolean result = true;

        context.unregisterReceiver(connectivityIntentReceiver);
        context.unregisterReceiver(batteryChangeReceiver);
        // Mirrors the condition in register: the phone receiver exists only when readPhoneState
        // was true.
        if (readPhoneState) {
            context.unregisterReceiver(phoneStateIntentReceiver);
        }

        // Clearing the context lets register accept a new one; listeners, the combined state and
        // knownConnectionInfo are not reset here and carry over to the next register.
        context = null;
        registered = false;

        return result;
    }

    /**
     * Returns the latest operating state.
     *
     * @return an operating state that encompasses all states maintained by this instance
     */
    public OperatingState getOperatingState() {
        // Returns the value last stored by onOperationStateChanged; before any change it is
        // Unrestricted.
        return state;
    }

    /**
     * Indicates whether or not storage is low.
     *
     * @return true if storage is low, false otherwise.
     */
    public boolean isStorageLow() {
        boolean result = false;

        // get sticky intent for low storage
        IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        // Passing a null receiver returns the current sticky ACTION_DEVICE_STORAGE_LOW intent
        // without registering anything; a non-null intent means the system currently reports low
        // storage.
        Intent intent = context.registerReceiver(null, lowStorageFilter);

        // if sticky intent exists, we are low storage.
        result = intent != null;

        // Send an update to listeners if something has changed.
        if (result != isStorageLow) {
            // propagate the change
            onStorageLowChanged(result);
        }

        // Storage is polled only here and has no receiver, so low storage enters the combined
        // state only after some caller invokes this method.
        return result;
    }

    /**
     * Add a listener for operating state changes.
     *
     * @param listener the operating state listener
     */
    public void addOperatingStateListener(OperatingStateListener listener) {
        // Add, remove and notification all lock the list object itself, and notification holds
        // that lock while it calls each listener.
        synchronized (operatingStateListeners) {
            operatingStateListeners.add(listener);
        }
    }

    /**
     * Remove a listener previously added from receiving notice of an operating state change.
     *
     * @param listener the operating state listener
     */
    public void removeOperatingStateListener(OperatingStateListener listener) {
        synchronized (operatingStateListeners) {
            operatingStateListeners.remove(listener);
        }
    }

    /**
     * Remove any listeners previously added to receive notices of operating state changes.
     */
    public void clearOperatingStateListener() {
        // Replaces the list instead of clearing it, so a notification loop already running
        // finishes over the old list; later adds lock the new list.
        operatingStateListeners = new ArrayList<OperatingStateListener>(1);
    }

    /**
     * Returns a copy of the list of connection infos observed since this instance was registered.
     *
     * @return a list of connectivity info instances
     */
    public final List<ConnectivityInfo> getKnownConnectionInfos() {
        // copy the list
        List<ConnectivityInfo> result = new ArrayList<ConnectivityInfo>(knownConnectionInfo.size());
        // Each entry goes through ConnectivityInfo's copy constructor rather than being added
        // directly to the result.
        for (ConnectivityInfo i : knownConnectionInfo) {
            result.add(new ConnectivityInfo(i));
        }

        return result;
    }

    /**
     * Add listener to be notified when a new connection is observed.
     *
     * @param listener new connectivity event listener
     */
    public void addNewConnectivityListener(NewConnectivityListener listener) {
        synchronized (newConnectivityListeners) {
            newConnectivityListeners.add(listener);
        }
    }

    /**
     * Remove a listener previously added for notice of new connections.
     *
     * @param listener new connectivity event listener
     */
    public void removeNewConnectivityListener(NewConnectivityListener listener) {
        synchronized (newConnectivityListeners) {
            newConnectivityListeners.remove(listener);
        }
    }

    /**
     * Ensures a no new connectivity listeners are associated with this instance.
     */
    public void clearNewConnectivityListener() {
        // Replaces the list the same way as clearOperatingStateListener.
        newConnectivityListeners = new ArrayList<NewConnectivityListener>(1);
    }

    /**
     * Add a listener to receive notice of connectivity changes.
     *
     * @param listener connectivity event listener
     */
    public void addConnectivityListener(ConnectivityListener listener) {
        synchronized (connectivityListeners) {
            connectivityListeners.add(listener);
        }
    }

    /**
     * Remove a listener previously added to receive connectivity changes.
     *
     * @param listener connectivity event listener
     */
    public void removeConnectivityListener(ConnectivityListener listener) {
        synchronized (connectivityListeners) {
            connectivityListeners.remove(listener);
        }
    }

    /**
     * Ensures that no listeners are associated with this instance to receive connectivity events.
     */
    public void clearConnectivityListener() {
        // Replaces the list the same way as clearOperatingStateListener.
        connectivityListeners = new ArrayList<ConnectivityListener>(1);
    }

    /**
     * Indicates whether or not the device is online.
     *
     * @return a boolean indicating whether or not the device is online.
     */
    public final boolean isOnline() {
        // Written only by the connectivity receiver; stays false until the first connectivity
        // broadcast arrives.
        return isOnline;
    }

    /**
     * Indicates whether or not the device should consider phone state as a restriction.
     *
     * @return true if phone state is monitored, false otherwise
     */
    public final boolean readPhoneState() {
        // Holds the doMonitorPhones argument of the last register call; summarize counts an
        // off-hook call only when this is true.
        return readPhoneState;
    }

    /**
     * Indicates whether or not the device is being charged.
     *
     * @return a boolean indicating whether or not the device is being charged.
     */
    public final boolean isCharging() {
        // True for both BATTERY_STATUS_CHARGING and BATTERY_STATUS_FULL, as set by the battery
        // receiver.
        return isCharging;
    }

    /**
     * Default charge percentages: below 15 the battery state becomes Restricted, and below 5 it
     * becomes Critical.
     */
    static private final float DEFAULT_BATTERY_LEVEL_RESTRICTED = 15; // 15% charge
    static private final float DEFAULT_BATTERY_LEVEL_CRITICAL = 5; // 5% charge

    /**
     * Set the battery level thresholds used to determine what operating state the device is in.
     *
     * @param restricted the threshold below which sync will be restricted, greater than or equal to the critical
     * @param critical   the threshold below which sync will be prevented, less than or equal to the restricted
     * @return true if the settings parameters are acceptable, false otherwise
     */
    public boolean setBatteryLevelThresholds(float restricted, float critical) {
        // Accepts only critical <= restricted with restricted < 99 and critical > 1. For example,
        // (20, 10) is stored, while (10, 20) or (99, 5) returns false and keeps the previous
        // thresholds. New values take effect at the next battery broadcast.
        boolean result = false;

        // make sure thresholds are ordered
        if (critical <= restricted) {
            // Ensure that critical and restricted levels are sensible values
            if (restricted < 99 && 1 < critical) {
                batteryLevelRestricted = restricted;
                batteryLevelCritical = critical;

                result = true;
            }
        }

        return result;
    }

    /**
     * Compared with strict less-than against the charge percentage, so a level exactly at the
     * threshold is not restricted.
     */
    private float batteryLevelRestricted = DEFAULT_BATTERY_LEVEL_RESTRICTED;
    private float batteryLevelCritical = DEFAULT_BATTERY_LEVEL_CRITICAL;

    /**
     * Default battery temperatures: at or above 45 degrees Celsius the battery state is
     * Restricted, and at or above 50 it is Critical.
     */
    static private final float DEFAULT_BATTERY_TEMPERATURE_RESTRICTED_CELCIUS = 45; // 45 degrees celcius
    static private final float DEFAULT_BATTERY_TEMPERATURE_CRITICAL_CELCIUS = 50; // 50 degrees celcius

    /**
     * Set the temperature thresholds for battery used to determine what operating state the device is in.
     *
     * @param restricted the threshold in degrees celcius below which sync will not be restricted, a value between 0 and 100 and less than or equal to the critical
     * @param critical   the threshold in degrees celcius below which sync will not be prevented, a value between 0 and 100 and greater than or equal to the restricted
     * @return true if the settings parameters are acceptable, false otherwise
     */
    public boolean setBatteryTemperatureThresholds(float restricted, float critical) {
        // The order is the reverse of the level thresholds: restricted must not exceed critical,
        // with restricted > 0 and critical < 100. For example, (40, 48) is stored, while (48, 40)
        // or (40, 100) returns false.
        boolean result = false;

        // make sure thresholds are ordered
        if (restricted <= critical) {
            // Ensure that critical and restricted levels are sensible values
            if (critical < 100 && 0 < restricted) {
                batteryTemperatureRestricted = restricted;
                batteryTemperatureCritical = critical;

                result = true;
            }
        }

        return result;
    }


    /**
     * Compared with greater-or-equal, so a reading exactly at a threshold triggers that state.
     */
    private float batteryTemperatureRestricted = DEFAULT_BATTERY_TEMPERATURE_RESTRICTED_CELCIUS;
    private float batteryTemperatureCritical = DEFAULT_BATTERY_TEMPERATURE_CRITICAL_CELCIUS;

    /**
     * Indicates battery state.
     */
    private OperatingState batteryState = OperatingState.Unrestricted;

    /**
     * Receives battery change broadcasts and derives the battery operating state from charge status,
     * charge level and temperature.
     */
    private BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // While charging, the charge level is not considered.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so a plugged-in full device skips the
                // charge-level check below.
                isCharging = BatteryManager.BATTERY_STATUS_CHARGING == status ||
                        BatteryManager.BATTERY_STATUS_FULL == status;

                OperatingState newState = OperatingState.Unrestricted;

                if (!isCharging) {
                    // device is not charging so we need to determine charge state
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Turns level into a percentage of scale. With the defaults, level 30 on scale
                    // 200 gives 15.0, which is not below 15 and stays Unrestricted; level 29 gives
                    // 14.5, which is Restricted.
                    float chargePercentage = (level * 100.0f) / scale;
                    if (chargePercentage < batteryLevelCritical) {
                        newState = OperatingState.Critical;
                    } else if (chargePercentage < batteryLevelRestricted) {
                        newState = OperatingState.Restricted;
                    }
                }

                // check if temperature is above threshold
                float temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // EXTRA_TEMPERATURE is reported in tenths of a degree Celsius, so a raw 452
                // becomes 45.2, which is Restricted under the defaults. A missing extra gives
                // -0.1, below any accepted threshold.
                temperature = temperature / 10.0f;
                // Temperature can only raise the state: Critical overrides any charge result, and
                // Restricted is never applied over a Critical charge result.
                if (temperature >= batteryTemperatureCritical) {
                    newState = OperatingState.Critical;
                } else if (temperature >= batteryTemperatureRestricted && newState != OperatingState.Critical) {
                    newState = OperatingState.Restricted;
                }

                // Only a changed battery state reaches onBatteryStateChanged, which also stores it
                // in batteryState; repeated broadcasts with the same result do nothing.
                if (newState != batteryState) {
                    // propagate the state change
                    onBatteryStateChanged(newState);
                    if (Logger.isLogEnabled()) {
                        Logger.debug(TAG, "Charging = " + isCharging + ", Battery State = " + newState);
                    }
                }
            }
        }
    };

    /**
     * Lazily obtained connectivity manager.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Fetched once from the registered context and cached under the instance lock, so it needs the
     * context that register sets.
     */
    private ConnectivityManager getConnectivityManager() {
        synchronized (this) {
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager;
        }
    }

    /**
     * Receives connectivity change broadcasts and tracks the active connection.
     */
    private BroadcastReceiver connectivityIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent connectivityIntent) {
            Logger.debug(TAG, "connectivityIntentReceiver.onReceive()");
            ConnectivityManager connectivityManager = getConnectivityManager();

            // determine if the device is online
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            // check to see if a network connection is available
            if (ni != null && ni.isConnected()) {
                // Reached only when an active network exists and reports connected; a null or
                // not-yet-connected network takes the offline branch below.
                isOnline = true;
                // ConnectivityInfo equality decides both whether this connection is new to
                // knownConnectionInfo and whether it differs from the current connectivityInfo.
                ConnectivityInfo newConnectionInfo = new ConnectivityInfo(ni);

                // we are online, notify all new connections
                if (!knownConnectionInfo.contains(newConnectionInfo)) {
                    // new connection info
                    onNewConnectionInfo(newConnectionInfo);
                    // remember the new connection
                    knownConnectionInfo.add(newConnectionInfo);
                }

                // check to see if connection should be restricted, or another connection is in use
                if (connectivityInfo == null || newConnectionInfo.getOperatingState() != connectivityInfo.getOperatingState()
                        || !newConnectionInfo.equals(connectivityInfo)) {
                    // check to see if connection info has changed, not just the operating state
                    if (!newConnectionInfo.equals(connectivityInfo)) {
                        // this is not a transient state of the last connection
                        // store the latest connection info
                        connectivityInfo = newConnectionInfo;

                        if (Logger.isLogEnabled()) {
                            Logger.debug(TAG, newConnectionInfo.toString());
                        }

                        // ConnectivityListeners hear about a different connection before
                        // onConnectivityStateChanged recomputes the combined state.
                        onConnectionChanged(newConnectionInfo);
                    }

                    // Runs when there was no connection before, or when the operating state or the
                    // connection differs. A state-only change of the same connection skips
                    // onConnectionChanged but still recomputes the combined state.
                    onConnectivityStateChanged(newConnectionInfo.getOperatingState());
                }
            } else {
                // in case we don't have connectivity info, we are not online
                isOnline = false;

                // track the current state
                if (connectivityInfo != null) {
                    // Going offline clears the current connection and sends null to
                    // ConnectivityListeners. The combined operating state is not recomputed here,
                    // so it keeps its last value.
                    connectivityInfo = null;

                    // we just went offline
                    onConnectionChanged(null);
                }
            }
        }
    };

    /**
     * Maps a TelephonyManager call-state code to the matching EXTRA_STATE string for debug
     * logging; any other code, including -1 from the phone receiver, becomes a labelled number.
     */
    private static final String getCallState(int callState) {
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                return TelephonyManager.EXTRA_STATE_IDLE;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return TelephonyManager.EXTRA_STATE_OFFHOOK;
            case TelephonyManager.CALL_STATE_RINGING:
                return TelephonyManager.EXTRA_STATE_RINGING;
            default:
                return "CALL_STATE_ " + callState;
        }
    }

    /**
     * Receives phone state broadcasts and tracks the call state.
     */
    private BroadcastReceiver phoneStateIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent phoneStateIntent) {
            Logger.debug(TAG, "phoneStateIntentReceiver.onReceive()");

            String action = phoneStateIntent.getAction();

            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // check to see if connection should be throttled
                String state = phoneStateIntent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // Stays -1 for an unrecognised state string; -1 still differs from the tracked
                // value and is passed on, and summarize treats it as not off-hook.
                int callState = -1;

                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callState = TelephonyManager.CALL_STATE_IDLE;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    callState = TelephonyManager.CALL_STATE_RINGING;
                } else {
                    // not expected so log it
                    Logger.error(TAG, "UNKNOWN CALL STATE : " + state);
                }

                // check to see if call state is not what we knew
                if (callState != DeviceMonitor.this.callState) {
                    // if so, broadcast it
                    onCallStateChanged(callState);
                    if (Logger.isLogEnabled()) {
                        Logger.debug(TAG, getCallState(callState));
                    }
                }
            }
        }
    };

    /**
     * Returns a reduced value from multiple sources.
     *
     * @return the operating state that applications should honor for syncing operations
     */
    private static final OperatingState summarize(OperatingState battery, OperatingState connectivity, boolean storageLow, boolean readPhoneState, int callState) {
        // Starts from the battery state; a Critical battery is final, since none of the later
        // steps can change it.
        OperatingState result = battery;

        // take the most restrictive of battery and connectivity state
        if (result != OperatingState.Critical && result.value() < connectivity.value()) {
            // The larger value() wins, so a battery of Unrestricted and a connectivity of
            // Restricted give Restricted.
            result = connectivity;
        }

        // is the storage state low enough to impact result
        if (result != OperatingState.Critical && storageLow) {
            // Low storage forces Critical, whatever the battery and connectivity say.
            result = OperatingState.Critical;
        }

        // is the phone state in an active voice call?
        if (result == OperatingState.Unrestricted && readPhoneState && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            // An off-hook call only lifts Unrestricted to Restricted, and only when phone
            // monitoring was requested at register.
            result = OperatingState.Restricted;
        }
        return result;
    }

    /**
     * Broadcasts the state of the device.
     */
    void onOperationStateChanged(OperatingState operatingState) {
        // Listeners are called while the list lock is held and before state is written, so a
        // listener that calls getOperatingState during the callback still sees the previous state.
        synchronized (operatingStateListeners) {
            // propagate the new operating state
            for (OperatingStateListener l : operatingStateListeners) {
                l.operatingStateChanged(operatingState);
            }
        }

        // remember the new state
        state = operatingState;
    }

    /**
     * Propagates a new connectivity change.
     */
    void onConnectionChanged(ConnectivityInfo newConnectivityInfo) {
        // Listeners receive null when the device has gone offline; the field is written after all
        // of them have been called.
        synchronized (connectivityListeners) {
            // propagate the new connectivity
            for (ConnectivityListener l : connectivityListeners) {
                l.connectivityChanged(newConnectivityInfo);
            }
        }

        // safely remember the latest
        connectivityInfo = newConnectivityInfo;
    }

    /**
     * Broadcasts battery state changes to all listeners.
     */
    private void onBatteryStateChanged(OperatingState batteryState) {
        // If new battery state has higher priority than overall state, just broadcast it to listeners, optimization for faster processing.
        if (batteryState.value() > state.value()) {
            // Shortcut: a battery state more restrictive than the current combined state is
            // published at once without summarize. For example, a Critical battery over a
            // Restricted combined state is sent directly.
            onOperationStateChanged(batteryState);
        } else if (connectivityInfo != null) {
            /* If the battery state is lower priority, we need to determine the proper overall state,
               no need to do so if connectivityInfo is null.
             */
            // get the new summarized state
            OperatingState newState = summarize(batteryState, connectivityInfo.getOperatingState(), isStorageLow, readPhoneState, callState);
            // Recomputed only while a connection exists, so a battery improvement while offline
            // leaves the combined state unchanged. The new battery state is passed in directly
            // because batteryState is updated only below.
            if (state != newState) {
                // only broadcast the change if it's different
                onOperationStateChanged(newState);
            }
        }

        // track the latest value of battery state
        this.batteryState = batteryState;
    }

    /**
     * Broadcasts connectivity changes to all listeners.
     */
    void onConnectivityStateChanged(OperatingState connectivityState) {
        // If new connectivity has higher priority than overall state, just broadcast it to listeners, optimization for faster processing.
        if (connectivityState.value() > state.value()) {
            // Connectivity states are not kept in a field of their own; summarize reads them from
            // this argument here and from connectivityInfo elsewhere.
            onOperationStateChanged(connectivityState);
        }
        // It's lower priority, we need to determine proper overall state.
        else {
            // get the new summarized state
            OperatingState newState = summarize(batteryState, connectivityState, isStorageLow, readPhoneState, callState);
            // Recomputing also lets the combined state fall. For example, connectivity going from
            // Restricted back to Unrestricted with an Unrestricted battery, no low storage and no
            // call gives Unrestricted.
            if (state != newState) {
                // only broadcast the change if it's different
                onOperationStateChanged(newState);
            }
        }
    }

    /**
     * Broadcasts phone call state changes to all listeners.
     */
    void onCallStateChanged(int callState) {
        // Determine proper overall state, no need to do so if connectivityInfo is null.
        if (connectivityInfo != null) {
            // get the new summarized state
            OperatingState newState = summarize(batteryState, connectivityInfo.getOperatingState(), isStorageLow, readPhoneState, callState);
            // The new call state is passed to summarize because the field is updated only
            // afterwards; while offline the call state is only recorded.
            if (state != newState) {
                // only broadcast the change if it's different
                onOperationStateChanged(newState);
            }
        }
        // track the current value
        this.callState = callState;
    }

    /**
     * Broadcasts storage state changes to all listeners.
     */
    void onStorageLowChanged(boolean storageLow) {
        // Determine the proper overall state, no need to do so if connectivityInfo is null.
        if (connectivityInfo != null) {
            // get the new summarized state
            OperatingState newState = summarize(batteryState, connectivityInfo.getOperatingState(), storageLow, readPhoneState, callState);
            // While offline only isStorageLow is recorded; its Critical effect appears once a
            // connectivity change later runs summarize.
            if (state != newState) {
                // only broadcast the change if it's different
                onOperationStateChanged(newState);
            }
        }
        // track the current value
        isStorageLow = storageLow;
    }

    /**
     * Broadcasts to listeners for discovery of new connectivity infos.
     */
    private void onNewConnectionInfo(ConnectivityInfo newConnectionInfo) {
        // Called by the connectivity receiver before the info is added to knownConnectionInfo, so
        // a listener that calls getKnownConnectionInfos does not see it yet.
        synchronized (newConnectivityListeners) {
            for (NewConnectivityListener l : newConnectivityListeners) {
                l.newConnectivityInfo(newConnectionInfo);
            }
        }
    }

    /**
     * Implemented by listeners that are all to be notified whenever the OperatingState changes.
     */
    public interface OperatingStateListener {

        /**
         * Signal the listener that a change has occurred in the {@link OperatingState}.
         *
         * @param operatingState the new operating state
         */
        void operatingStateChanged(OperatingState operatingState);
    }

    /**
     * Implemented by listeners that are called whenever a new connection is observed.
     */
    public interface NewConnectivityListener {
        /**
         * Signal an interested listener that a new connection has been recorded.
         *
         * @param connectivityInfo the new connection info
         */
        void newConnectivityInfo(ConnectivityInfo connectivityInfo);
    }

    /**
     * Implemented by listeners that are notified of change in connectivity associated with the device.
     */
    public interface ConnectivityListener {
        /**
         * Signal a listener that connectivity has changed.
         *
         * @param connectivityInfo the active connectivity for the device, null if there are no active connections
         */
        void connectivityChanged(ConnectivityInfo connectivityInfo);
    }
}
