// Sign-in stand-in for the outside identity SDK's OMLogoutCompletionHandler (not served by any registry); the library only names it.
package oracle.idm.mobile.auth.logout;

public class OMLogoutCompletionHandler {
}
