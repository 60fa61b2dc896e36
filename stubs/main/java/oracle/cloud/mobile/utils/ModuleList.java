// Stand-in for the outside mobile SDK's ModuleList (not served by any registry): the request header
// that tells the backend which module made a request.
package oracle.cloud.mobile.utils;

public class ModuleList {

    public static String getKey() {
        return "X-Client-Module";
    }

    public static String getTrackHeaderValue(String module) {
        return module == null ? "" : module;
    }
}
