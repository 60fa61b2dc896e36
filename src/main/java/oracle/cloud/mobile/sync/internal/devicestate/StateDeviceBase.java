/*
 * Base for the per-state handlers: the default event methods only log. The helpers read battery
 * and call fields from an event, or, in isBatterOK, from the agent's stored readings. Subclasses
 * override the events they react to and call changeState on the agent to switch state.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

/**
 * 
 *         base class for te device state 
 */

abstract class StateDeviceBase {

    protected InternalStateAgent mAgent;
    
    public StateDeviceBase(InternalStateAgent agent) {
        mAgent = agent;
    }
    
    public void onBatteryChanged(EventData data){
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(this.tag(), "onBatteryChanged is not implemented in this time");
    }
    
    public void onCallEvent(EventData data){
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(this.tag(), "onCallEvent is not implemented in the ");
    }
    
    protected boolean isCharging(EventData data){
        Integer status = Integer.valueOf(data.getInt("status"));
        // 2: charging, 5: full (android.os.BatteryManager status values)
        if(status.intValue() == 2 || status.intValue() == 5){
            if(Logger.isLoaggable(Logger.DEBUG))
                Logger.debug(this.tag(), "Battery is charging");
            return true;
        }
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(this.tag(), "Battery is NOT charging");
        return false;
    }
    
    protected boolean isBatterLow(EventData data){
        int level = data.getInt("level");
        int scale = data.getInt("scale");
        float batteryPct = level / (float) scale;
        // A level or scale of -1 counts as not low. Otherwise below 25% is low: 24 of 100 gives
        // 0.24 and is low, 25 of 100 is not.
        if(level != -1 && scale != -1 && batteryPct < 0.25){
            if(Logger.isLoaggable(Logger.DEBUG))
                Logger.debug(this.tag(), "isBattery is true (low)");
            return true;
        }
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(this.tag(), "isBatteryLow is false (not low)");
        return false;
    }
    
    /**
     * Only RINGING and OFFHOOK count as a call; IDLE or any other value does not.
     */
    protected boolean isCalliing(EventData data){
        String state = data.getString("STATE_KEY");
         if(state.equals("RINGING") || state.equals("OFFHOOK"))
             return true;
         return false;
    }
    
    /**
     * Reads the stored readings, not an event, so the result reflects the last battery event.
     * Above 25%, or status 2 or 5, counts as OK; the initial level of -1 is OK only while
     * charging.
     */
    protected boolean isBatterOK(){
        if(this.mAgent.batteryLevel() > 0.25 
                        || this.mAgent.chargingStatus() == 2 
                        || this.mAgent.chargingStatus() == 5 )
            return true;
        return false;
    }
    
    protected abstract String getStateName();
    
    protected abstract String tag();
}
