/*
 * Handles events in the REGULAR state. It moves to CRITICAL on a low battery that is not charging,
 * and to BUSY when a call is ringing or off hook.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

/**
 * state: regular
 *
 */

class StateRegular extends StateDeviceBase {
    private final static String TAG = StateRegular.class.getName()
            .substring(StateRegular.class.getPackage().getName().length() + 1);
    public StateRegular(InternalStateAgent agent) {
        super(agent);
    }

    @Override
    public void onBatteryChanged(EventData data) {
        // A charging battery never triggers CRITICAL here, however low its level.
        if(!this.isCharging(data) && this.isBatterLow(data) )
        this.mAgent.changeState("CRITICAL");
    }

    @Override
    public void onCallEvent(EventData data) {
        if(this.isCalliing(data))
            this.mAgent.changeState("BUSY");
    }

    @Override
    protected String getStateName() {
        return "REGULAR";
    }
    
    @Override
    protected String tag(){
        return TAG;
    }
}
