/*
 * Reads authorization header values and backend identity from the wrapped MobileBackend. It
 * fetches them again on each call rather than keeping copies taken when the object was
 * constructed. MBEHandler compares the name and version to choose the current entry.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import oracle.cloud.mobile.mobilebackend.MobileBackend;

public class MCSHeaderHandler {

    private MobileBackend mobileBackend = null;

    public MCSHeaderHandler(MobileBackend backend) {
        mobileBackend = backend;
    }

    public String getOAuthToken() {
        // Looks up the "Authorization" entry among the authorization's HTTP headers and casts it
        // to String.
        return  (String) mobileBackend.getAuthorization().getHTTPHeaders().get("Authorization");
    }

    public String getSocialIdentityProvider() {
        return  (String) mobileBackend.getAuthorization().getHTTPHeaders().get("Oracle-Mobile-Social-Identity-Provider");
    }

    public String getSocialAcessToken() {
        return  (String) mobileBackend.getAuthorization().getHTTPHeaders().get("Oracle-Mobile-Social-Access-Token");
    }

    public String getMBEName() {
        return  mobileBackend.getConfig().getBackendName();
    }

    public String getMBEVersion() {
        return  mobileBackend.getConfig().getBackendVersion();
    }

    public String getMBEID() {
        // The backend id is read by the "mobileBackendId" key through the config's parser.
        return  mobileBackend.getConfig().getParser().getString("mobileBackendId");
    }

}
