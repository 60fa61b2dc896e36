// Stand-in for the outside mobile SDK's IConfig (not served by any registry): a service's config.
package oracle.cloud.mobile.config;

public interface IConfig {

    BaseConfig getBaseConfig();

    AnalyticsBaseConfig getAnalyticsBaseConfig();
}
