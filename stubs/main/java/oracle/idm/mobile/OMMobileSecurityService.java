// Sign-in stand-in for the outside identity SDK's OMMobileSecurityService (not served by any registry); the library only names it.
package oracle.idm.mobile;

public class OMMobileSecurityService {
}
