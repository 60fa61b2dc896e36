/*
 * Holds one state transition as final fields: the previous and current state names plus an
 * optional data object.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

public class DeviceStateChangeEventData {
    private final String mPrevious;
    private final String mCurrState;
    private final Object mData;
    
    public DeviceStateChangeEventData(String previous, String current, Object inData){
        mPrevious = previous;
        mCurrState = current;
        mData = inData;
    }
    
    public String getPrevioursState(){
        return this.mPrevious;
    }
    public String getCurrState(){
        return this.mCurrState;
    }
    /**
     * Compares by string value; a null current state would throw here.
     */
    public boolean isStateChanged(){
        return !this.mCurrState.equals(this.mPrevious);
    }
    
}
