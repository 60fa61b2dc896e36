// Sign-in stand-in for the outside identity SDK's OMMobileSecurityConfiguration (not served by any registry); the library only names it.
package oracle.idm.mobile.configuration;

public class OMMobileSecurityConfiguration {
}
