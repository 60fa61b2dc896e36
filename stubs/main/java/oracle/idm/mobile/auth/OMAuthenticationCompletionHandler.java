// Sign-in stand-in for the outside identity SDK's OMAuthenticationCompletionHandler (not served by any registry); the library only names it.
package oracle.idm.mobile.auth;

public class OMAuthenticationCompletionHandler {
}
