// Stand-in for the outside mobile SDK's AnalyticsBaseConfig (not served by any registry); the
// library only names the type.
package oracle.cloud.mobile.config;

public class AnalyticsBaseConfig {
}
