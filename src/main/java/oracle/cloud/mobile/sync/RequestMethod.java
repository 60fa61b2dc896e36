/*
 * HTTP verbs a synchronization request can name.
 */
package oracle.cloud.mobile.sync;

public enum RequestMethod {

    GET,
    POST,
    PUT,
    DELETE,
    PATCH

}
