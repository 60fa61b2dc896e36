/*
 * An unchecked exception wrapping either a message or a cause, so callers need not declare it.
 */
package oracle.cloud.mobile.sync.internal;

/**
 * Unchecked exception for failures inside the synchronizer.
 */
public class SyncException extends RuntimeException {

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }
}
