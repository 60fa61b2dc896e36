/*
 * Handles battery events while the device is CRITICAL. Call events fall back to the base class,
 * which only logs.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

/**
 *
 * state: critical
 *
 */

class StateCritical extends StateDeviceBase {

    private final static String TAG = StateCritical.class.getName()
            .substring(StateCritical.class.getPackage().getName().length() + 1);

    public StateCritical(InternalStateAgent agent) {
        super(agent);
    }

    @Override
    public void onBatteryChanged(EventData data) {
    // Leaves CRITICAL once the battery charges or reaches 25% or more. It picks REGULAR when the
    // stored call status is IDLE and BUSY otherwise, e.g. 30 of 100, not charging, during an
    // OFFHOOK call moves to BUSY.
    if (this.isCharging(data) || !this.isBatterLow(data)) {
        if ("IDLE".equals(this.mAgent.callStatus())) {
            if (Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(this.tag(), "exit from Critical state to REGULAR");
            }
            this.mAgent.changeState("REGULAR");
        } else {
            if (Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(this.tag(), "exit from Critical state to BUSY");
            }
            this.mAgent.changeState("BUSY");
        }
    }
    }

    @Override
    protected String getStateName() {
        return "CRITICAL";
    }
    @Override
    protected String tag(){
        return TAG;
    }
}
