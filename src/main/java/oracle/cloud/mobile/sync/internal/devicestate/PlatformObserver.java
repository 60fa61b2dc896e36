package oracle.cloud.mobile.sync.internal.devicestate;

/**
 * Obseres for the OS events. Start/stop listening to different events
 * 
 *
 */

public interface PlatformObserver {

	/**
	 * Begins observing OS events; stopListening ends it.
	 */
	void startListening();

	void stopListening();

}
