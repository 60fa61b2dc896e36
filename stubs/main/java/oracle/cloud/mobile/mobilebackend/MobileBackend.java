// Stand-in for the outside mobile SDK's MobileBackend (not served by any registry): it holds the
// app's Context, its config and its authorization headers, and creates service proxies such as
// Synchronization for itself.
package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;

public class MobileBackend {

    private final Context context;
    private final BaseConfig config;
    private final Authorization authorization;

    public MobileBackend(Context context, BaseConfig config, Map<String, String> authorizationHeaders) {
        this.context = context;
        this.config = config;
        this.authorization = new Authorization(authorizationHeaders);
    }

    public Context getContext() {
        return context;
    }

    public BaseConfig getConfig() {
        return config;
    }

    public String getUrl() {
        return config.getUrl();
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    /**
     * Creates a proxy of the given type for this backend.
     */
    public <T extends ServiceProxy> T getServiceProxy(Class<T> proxyClass) throws ServiceProxyException {
        try {
            T proxy = proxyClass.newInstance();
            proxy.attach(this);
            return proxy;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ServiceProxyException(e.getMessage());
        }
    }

    /**
     * Sign-in stand-in: the headers that the app was given for its signed-in user.
     */
    public static class Authorization {
        private final Map<String, String> headers;

        Authorization(Map<String, String> headers) {
            this.headers = headers == null ? new HashMap<String, String>() : headers;
        }

        public Map<String, String> getHTTPHeaders() {
            return headers;
        }
    }
}
