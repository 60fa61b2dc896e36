// Stand-in for the outside mobile SDK's ServiceProxyException (not served by any registry).
package oracle.cloud.mobile.exception;

public class ServiceProxyException extends Exception {

    public ServiceProxyException(String message) {
        super(message);
    }
}
