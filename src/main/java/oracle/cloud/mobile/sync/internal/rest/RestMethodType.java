/*
 * Maps small integer method codes to HTTP verb strings through a fixed array.
 */
package oracle.cloud.mobile.sync.internal.rest;

/**
 * The HTTP verbs behind the method codes of {@link Request#getMethod()}.
 */
public class RestMethodType {

    private static final String[] VERBS = {null, "GET", "POST", "PUT", "DELETE", "PATCH"};

    /**
     * @return the verb for a code from 1 (GET) to 5 (PATCH), or null for any other code
     */
    public static String getVerbFromType(int type) {
        // Index 0 holds null and the range check excludes it anyway, so 3 gives "PUT" while 0, -1
        // or 6 give null.
        return type > 0 && type < VERBS.length ? VERBS[type] : null;
    }
}
