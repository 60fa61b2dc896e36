/*
 * Keeps the device's current and previous state names and the latest battery, call and
 * connectivity readings behind one shared instance. Platform events come in through the
 * DeviceController methods. Battery and call events first update the stored readings, then go to
 * the handler for the current state, which may call back into changeState. changeState records the
 * transition and notifies each registered listener. The readings sit in static fields of a nested
 * class, so every agent view reads the same values.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

/**
 * Device manager maintains device state
 * 
 *
 */

public class DeviceManager implements InternalStateAgent, DeviceStateAgent, DeviceController
{

    /**
     * Strips the package prefix and its dot, leaving the simple class name for log lines.
     */
    private final static String TAG = DeviceManager.class.getName()
            .substring(DeviceManager.class.getPackage().getName().length() + 1);

    private String mDevCurrState = "REGULAR";
    private String mDevPrevState = "REGULAR";
    /**
     * Maps each state name to its handler. changeState must be given one of these three keys, or
     * the next battery or call event finds no handler.
     */
    private HashMap mStates;
    private List mListeners;
    
    private DeviceManager()
    {
        this.mStates = new HashMap();     
        this.mStates.put("BUSY", new StateBusy(this));
        this.mStates.put("CRITICAL", new StateCritical(this));
        this.mStates.put("REGULAR", new StateRegular(this));
        
        this.mListeners = new ArrayList();

    }
    
    /**
     * Listener
     */
    
    @Override
    public synchronized void addStateChangeListener(OnDeviceChangeStateListener listener){
        mListeners.add(listener);
    }
    
    @Override
    public synchronized void removeStateChangeListener(OnDeviceChangeStateListener listener){
        if(mListeners.contains(listener))
            mListeners.remove(listener);
    }
    
    /**
     * Change state of the device
     * 
     */
    
    @Override
    public void changeState(String newState){
        if(Logger.isLoaggable(Logger.DEBUG)){
            Logger.debug(TAG, "changeState new state "+newState+" oldState "+mDevCurrState);
        }
        // The previous state is saved before the overwrite so listeners see the transition.
        // Listeners are notified even when the new state equals the old one; isStateChanged on the
        // event tells these cases apart.
        mDevPrevState = mDevCurrState;
        mDevCurrState = newState;
        for(int i=0;i<mListeners.size();i++)
            ((OnDeviceChangeStateListener)mListeners.get(i)).onStateChange(new DeviceStateChangeEventData(mDevPrevState, mDevCurrState, null));
    }   

    @Override
    public void onBatteryChanged(EventData data) {
        // Readings are stored before dispatch because the state handlers read the call status and
        // battery values back through the agent.
        updateBatteryStatus(data);
        ((StateDeviceBase)mStates.get(mDevCurrState)).onBatteryChanged(data);
    }

    @Override
    public void onCallEvent(EventData data) {
        updateCallStatus(data);
        ((StateDeviceBase)mStates.get(mDevCurrState)).onCallEvent(data);
    }

    @Override
    public void onAppStateEvent(EventData data) {
        updateAppStatus(data);
    }
   
    private void updateAppStatus(EventData data){
    }
    
    private void updateCallStatus(EventData data){
        DeviceStatusData.mCallStatus = data.getString("STATE_KEY");
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(TAG, "Call status updated "+DeviceStatusData.mCallStatus);
    }
    
    private void updateBatteryStatus(EventData data){
        int level = data.getInt("level");
        int scale = data.getInt("scale");
        // Level over scale gives a fraction, e.g. 40 of 100 gives 0.4; the status integer is
        // stored unchanged.
        float batteryPct = level/(float)scale;   
        DeviceStatusData.mBatteryLevel = batteryPct; 
        DeviceStatusData.mChargingStatus = Integer.valueOf(data.getInt("status"));
        
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(TAG, "Battery status updated level "+DeviceStatusData.mBatteryLevel+" charging "+DeviceStatusData.mChargingStatus);
    }
    
    /**
     * Update the connectivity status
     */
    @Override
    public void onCommEvent(EventData data) {
        boolean isDisconnected = data.getBoolean("noConnectivity");
        boolean is3g = data.getBoolean("3G");
        boolean isWifi = data.getBoolean("WiFi");
        
        // The order of the tests below sets priority: disconnected beats WiFi, and WiFi beats 3G.
        // If all three flags are false, the stored status is left as it was.
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(TAG, "Comm status isDisconnected "+isDisconnected+" isWifi "+isWifi+" is3G "+is3g);
        
        // 0: no connectivity, 1: WiFi, 2: 3G
        if(isDisconnected)
            DeviceStatusData.mCommStatus = 0;
        else if(isWifi)
            DeviceStatusData.mCommStatus = 1;
        else if(is3g)
            DeviceStatusData.mCommStatus = 2;
        
    }

    /**
     * The holder class delays creating the instance until first access, and class initialization
     * runs that creation once across threads.
     */
    private static class SingletonHolder{
        public static final DeviceManager INSTANCE = new DeviceManager();
    }
    
    /**
     * Get singleton object DeviceManager 
     * 
     * @return DeviceManager
     */
    static DeviceManager getManagerInstance(){
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Get device agent
     * 
     * @return DeviceStateAgent
     */
    public static DeviceStateAgent getAgent(){
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Get device controller
     * 
     * @return DeviceController
     */
    public static DeviceController getController(){
        return SingletonHolder.INSTANCE;
    }
    
    @Override
    public String callStatus() {
       return DeviceStatusData.mCallStatus;
    }

    @Override
    public float batteryLevel() {
        return DeviceStatusData.mBatteryLevel;
    }

    @Override
    public int commStatus() {
        return DeviceStatusData.mCommStatus;
    }

    @Override
    public int chargingStatus() {
       return DeviceStatusData.mChargingStatus;
    }

    @Override
    public String deviceState() {
        return mDevCurrState;
    }
    
    /**
     * These values hold until the first matching event: connectivity 0, call IDLE, battery -1 and
     * charging status 4.
     */
    private static class DeviceStatusData{
        public static int mCommStatus = 0;
        public static String mCallStatus = "IDLE";
        public static float mBatteryLevel = -1.0f;
        public static int mChargingStatus = 4;
    }

    @Override
    public boolean isOffline() {
        // With the charging status unknown, checkCommStatus runs; it only logs
        if(DeviceStatusData.mChargingStatus == -1){

            checkCommStatus();
        }
            
        // Both 0 and -1 count as offline, so before any connectivity event the initial 0 reads as
        // offline.
        return (DeviceStatusData.mCommStatus == 0 || DeviceStatusData.mCommStatus == -1);
    }
    
    private void checkCommStatus(){
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(TAG, "checking comm status");
    }
   
}
