// Stand-in for the outside mobile SDK's BaseConfig (not served by any registry): the mobile
// backend's settings as the app gives them.
package oracle.cloud.mobile.config;

import java.util.HashMap;
import java.util.Map;

public class BaseConfig {

    private final String url;
    private final String appId;
    private final String backendName;
    private final String backendVersion;
    private final Parser parser;

    /**
     * @param values other settings by key, such as mobileBackendId and syncConfigFile
     */
    public BaseConfig(String url, String appId, String backendName, String backendVersion,
                      Map<String, String> values) {
        this.url = url;
        this.appId = appId;
        this.backendName = backendName;
        this.backendVersion = backendVersion;
        this.parser = new Parser(values);
    }

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public String getBackendName() {
        return backendName;
    }

    public String getBackendVersion() {
        return backendVersion;
    }

    public Parser getParser() {
        return parser;
    }

    public static class Parser {
        private final Map<String, String> values;

        Parser(Map<String, String> values) {
            this.values = values == null ? new HashMap<String, String>() : values;
        }

        /** The value for the key, or null when it is absent. */
        public String getString(String key) {
            return values.get(key);
        }
    }
}
