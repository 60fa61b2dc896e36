// Sign-in stand-in for the outside identity SDK's OMMobileSecurityServiceCallback (not served by
// any registry): the callbacks that Platform's PlatformSecurityCallback overrides.
package oracle.idm.mobile.callback;

import android.os.Handler;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationChallenge;
import oracle.idm.mobile.auth.OMAuthenticationCompletionHandler;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.logout.OMLogoutCompletionHandler;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

public interface OMMobileSecurityServiceCallback {

    void onAuthenticationCompleted(OMMobileSecurityService oms, OMAuthenticationContext authCxt,
                                   OMMobileSecurityException exception);

    void onAuthenticationChallenge(OMMobileSecurityService oms, OMAuthenticationChallenge challenge,
                                   OMAuthenticationCompletionHandler handler);

    void onLogoutChallenge(OMMobileSecurityService oms, OMAuthenticationChallenge challenge,
                           OMLogoutCompletionHandler handler);

    void onLogoutCompleted(OMMobileSecurityService oms, OMMobileSecurityException exception);

    void onSetupCompleted(OMMobileSecurityService oms, OMMobileSecurityConfiguration configuration,
                          OMMobileSecurityException exception);

    Handler getHandler();
}
