/*
 * Config object that, when built, reads the "syncConfigFile" key from the base config's parser. If
 * that key is missing, it falls back to "sync_settings.xml". The path is fixed at construction and
 * only read afterwards.
 */
package oracle.cloud.mobile.sync;

import oracle.cloud.mobile.config.AnalyticsBaseConfig;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

class SynchronizationConfig implements IConfig {

    private String syncConfigFilePath;
    private static final String SYNC_CONFIG_FILE = "syncConfigFile";
    private BaseConfig baseConfig;

    public SynchronizationConfig(BaseConfig config) {
        this.baseConfig = config;
        setSyncConfigFilePath();
    }

    /**
     * The local variable shadows the field. The field is assigned on both branches below.
     */
    private void setSyncConfigFilePath() {
        String syncConfigFilePath = baseConfig.getParser().getString(SYNC_CONFIG_FILE);
        // Only null selects the default name. Any other string returned by the parser, including
        // an empty one, is kept as the path.
        if (syncConfigFilePath == null)
            this.syncConfigFilePath = "sync_settings.xml";
        else
            this.syncConfigFilePath = syncConfigFilePath;
    }

    @Override
    public BaseConfig getBaseConfig() {
        return null;
    }

    @Override
    public AnalyticsBaseConfig getAnalyticsBaseConfig() {
        return null;
    }

    public String getSyncConfigFilePath() {
        return syncConfigFilePath;
    }

}
