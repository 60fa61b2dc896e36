/*
 * Carries an immutable code and message; toString renders code 404 with message "Not Found" as
 * "SyncError 404: Not Found".
 */
package oracle.cloud.mobile.sync.internal;

/**
 * An error reported to a callback: a status code (-1 when no HTTP status applies) and a message.
 */
public class SyncError {

    private final int code;
    private final String message;

    public SyncError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SyncError " + code + ": " + message;
    }
}
