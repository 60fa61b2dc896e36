// Sign-in stand-in for the outside identity SDK's OMAuthenticationContext (not served by any registry); the library only names it.
package oracle.idm.mobile.auth;

public class OMAuthenticationContext {
}
