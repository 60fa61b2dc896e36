// Stand-in for the outside mobile SDK's BasicAuthConfig (not served by any registry); sign-in is
// not rebuilt and the library only keeps a reference to it.
package oracle.cloud.mobile.authorization;

public class BasicAuthConfig {
}
