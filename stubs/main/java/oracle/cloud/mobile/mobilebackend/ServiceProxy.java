// Stand-in for the outside mobile SDK's ServiceProxy (not served by any registry): the base of a
// service that a MobileBackend creates; it holds that backend.
package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

public abstract class ServiceProxy {

    private MobileBackend mobileBackend;

    void attach(MobileBackend backend) {
        mobileBackend = backend;
        initConcreteConfig();
    }

    public MobileBackend getMobileBackend() {
        return mobileBackend;
    }

    protected abstract IConfig initConcreteConfig();
}
