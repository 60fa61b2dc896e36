// Sign-in stand-in for the outside identity SDK's OMMobileSecurityException (not served by any registry).
package oracle.idm.mobile;

public class OMMobileSecurityException extends Exception {
}
