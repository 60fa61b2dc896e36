/*
 * Scans a Link header value for entries whose rel attribute is invalidates and collects their
 * URIs. extractInvalidatedUris walks the string with the shared cursor i, reads each <uri>, and
 * passes each name=value attribute to parseAttributes, which moves the same cursor and records the
 * current URI on a match. A comma starts the next entry, and a malformed URI or attribute is
 * logged and ends parsing with the URIs found so far. The cursor and the result list are instance
 * state, so one parser handles one header in a single pass.
 */
package oracle.cloud.mobile.sync.internal.utils;

import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

public class LinkParser {

    /**
     * Strips the package name and its dot from the class name, giving LinkParser for log messages.
     */
    private static String TAG = LinkParser.class.getName().substring(LinkParser.class.getPackage().getName().length()+1);

    private int i = 0;

    private String header;

    ArrayList invalidatedUris = new ArrayList();

    public LinkParser(String headerVal) {
        this.header = headerVal;
    }

    /**
     * Example: for <a/1>; rel="invalidates", <a/2>; rel=self the first URI is read and its quoted
     * value matches, so a/1 is added. The comma clears uri, and the unquoted value self does not
     * match, giving [a/1]. A second <uri> before a comma is logged as a bad tag.
     */
    public List extractInvalidatedUris() {
        String uri = null;
        while (i<header.length()) {
            char cur = header.charAt(i);
            if (cur  == '<') {
                // URI definition
                // -------------
                int j = header.indexOf('>', i);
                if (uri == null && j != -1) {
                    uri = header.substring(i+1, j);
                    i = j + 1;
                } else {
                    if(Logger.isLoaggable(Logger.ERROR)){
                        Logger.error(TAG, "Bad URI tag: " + header);
                    }
                    return invalidatedUris;
                }
            } else if (cur == ';' || cur == ' ' || cur == '\n') {
                i++;
            } else if (cur == ',') {
                // New URI after the last one (if any)
                // -----------------------------------
                uri = null;
                i++;
            } else {
                // Assume attributes in the form <name>=<value>
                //---------------------------------------------
                if (!parseAttributes(uri)) {
                    return invalidatedUris;
                }
            }
        }
        return invalidatedUris;
    }

    /**
     * Reads the name up to the next '=', then the value either between double quotes or up to the
     * next comma or semicolon, and leaves i just past the value. Returns false when there is no
     * '=', nothing follows it, or a quoted value has no closing quote.
     */
    public boolean parseAttributes(String uri) {
        int j = header.indexOf('=', i);
        String name, value;
        if (j == -1 || j+1 >= header.length()) {
            if(Logger.isLoaggable(Logger.ERROR)){
                Logger.error(TAG, "Bad Attributes: " + header);
            }
            return false;
        }
        name = header.substring(i, j).trim();
        i = j + 1;
        
        if (i < header.length()) {
            if( header.charAt(i) == '"' ) {
                // quoted value
                if (i+1 >= header.length())
                {
                    if(Logger.isLoaggable(Logger.ERROR)){
                        Logger.error(TAG, "Bad Attributes: " + header);
                    }
                    return false;
                }
                i++;
                j = header.indexOf('"', i);
                if (j != -1) {
                    value = header.substring(i, j);
                    i = j + 1;
                } else {
                    if(Logger.isLoaggable(Logger.ERROR)){
                        Logger.error(TAG, "Bad Attributes: " + header);
                    }
                    return false;
                }
            } else {
                StringBuffer buf = new StringBuffer();
                while (i < header.length()) {
                    char cur = header.charAt(i);
                    if (cur != ',' && cur != ';') {
                        buf.append(cur);
                        i++;
                    } else
                        break;
                }
                value = buf.toString();
            }
        } else {
            // no value
            value = "";
        }
        
        if (name.equals("rel") && value.equals("invalidates")) {
            invalidatedUris.add(uri);
        }
        
        return true;
    }
}
