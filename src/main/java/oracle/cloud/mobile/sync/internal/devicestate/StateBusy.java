package oracle.cloud.mobile.sync.internal.devicestate;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

/**
 *
 * state: busy
 * 
 *
 */

final class StateBusy extends StateDeviceBase
{
    private final static String TAG = StateBusy.class.getName()
            .substring(StateBusy.class.getPackage().getName().length() + 1);
        
    public StateBusy(InternalStateAgent agent)
    {
        super(agent);
    }

    @Override
    public void onBatteryChanged(EventData data){
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(TAG, "onButteryChanged in BusyState");
        // Charging with no call active returns to REGULAR. Otherwise a low battery that is not
        // charging moves to CRITICAL, even during a call. A non-IDLE call with a healthy or
        // charging battery stays BUSY.
        if(this.isCharging(data) && "IDLE".equals(this.mAgent.callStatus()))
            this.mAgent.changeState("REGULAR");
        else if(!this.isCharging(data) && this.isBatterLow(data)){
               this.mAgent.changeState("CRITICAL");
        }
    }

    @Override
    public void onCallEvent(EventData data)
    {
        if(Logger.isLoaggable(Logger.DEBUG))
            Logger.debug(TAG, "onCallEvent in BusyState");
        // Leaving needs both the call to end and isBatterOK, which reads stored status rather than
        // this event.
        if(!this.isCalliing(data) && this.isBatterOK())
            this.mAgent.changeState("REGULAR");
    }

    @Override
    protected String getStateName()
    {
        return "BUSY";
    }
    
    @Override
    protected String tag()
    {
        return TAG;
    }
}
