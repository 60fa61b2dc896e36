/*
 * Holds the HTTP status codes that the sync code compares responses against, with -1 as
 * REQUEST_FAILED; the private constructor keeps the class from being instantiated.
 */
package oracle.cloud.mobile.sync.internal.utils;

public final class Constants {

    private Constants() {
    }

    public static final int REQUEST_FAILED = -1;

    public static final int REQUEST_SUCCESS_CODE = 200;
    
    public static final int CREATED = 201;

    public static final int DELETED = 204;

    public static final int NOT_MODIFIED = 304;

    public static final int NOT_FOUND = 404;
    
    public static final int PRECONDITION_FAILED = 412;
    
    public static final int ThreeHundred = 300;

}
