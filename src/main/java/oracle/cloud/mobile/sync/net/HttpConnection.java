/*
 * Declares one HTTP exchange as a single object: callers set the method and request headers, write
 * a body through the output stream, then read status, headers and body from the same object. Only
 * the status and message reads, the stream openers and close declare IOException; every other
 * operation can report failure only through unchecked exceptions.
 */
package oracle.cloud.mobile.sync.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Method set follows J2ME's HttpConnection, plus connect, disconnect, usingProxy and
 * getHeaderFields from java.net.HttpURLConnection.
 */
public interface HttpConnection
{
    /**
     * Declared for callers that start the exchange explicitly; HttpConnectionImpl does not support
     * it and instead starts the exchange on the first response read.
     */
    public void connect();
    public long getDate();
    public long getExpiration();
    public String getFile();
    public String getHeaderField(String key);
    public Map<String, List<String>> getHeaderFields();
    /**
     * Positional header lookups; HttpConnectionImpl supports only the name-based forms.
     */
    public String getHeaderField(int n);
    public int getHeaderFieldInt(String key, int def);
    public String getHeaderFieldKey(int n);
    public long getHeaderFieldDate(String key, long def);
    public String getHost();
    public long getLastModified();
    public int getPort();
    public String getProtocol();
    public String getQuery();
    public String getRef();
    /**
     * In HttpConnectionImpl the first status read also runs the request, so headers and body must
     * be set before it.
     */
    public int getResponseCode() throws IOException;
    public String getRequestProperty(String key);
    public String getURL();
    public void disconnect();

    /**
     * An HTTP request method, these are all valid ASCII strings, but servers may not implement all operations.
     * @see java.net.HttpURLConnection#getRequestMethod()
     */
    public String getRequestMethod();

    /**
     * @see java.net.HttpURLConnection#getResponseMessage()
     */
    public String getResponseMessage() throws IOException;

    /**
     * @see java.net.HttpURLConnection#setRequestMethod(java.lang.String)
     */
    public void setRequestMethod(String methodName);

    /**
     * @see java.net.HttpURLConnection#usingProxy()
     */
    public boolean usingProxy();

    /**
     * @see java.net.HttpURLConnection#setRequestProperty(java.lang.String, java.lang.String)
     */
    public void setRequestProperty(String key, String value);

    public String getType();
    /**
     * Body length from content-length; HttpConnectionImpl returns -1 when that header is missing
     * or not numeric.
     */
    public long getLength();
    public String getEncoding();
    public DataInputStream openDataInputStream() throws IOException;
    public InputStream openInputStream() throws IOException;
    public DataOutputStream openDataOutputStream() throws IOException;
    public OutputStream openOutputStream() throws IOException;
    /**
     * Releases the streams and the response; call it once reading is finished.
     */
    public void close() throws IOException;

}
