/*
 * Declares a distinct type that inherits all behaviour from ResourcesObservable unchanged.
 */
package oracle.cloud.mobile.sync.internal;

public class SyncStoreObservable extends ResourcesObservable {

}
