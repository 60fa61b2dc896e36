/*
 * Builds one gzip member in memory and copies it to the real output only on close, so each member
 * reaches that output whole. Writes go to a GZIPMemberOutputStream over a byte buffer. The static
 * helpers write an HTTP request or response in the CR LF layout that MemberInputStream parses
 * back.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

public class MemberOutputStream extends OutputStream {
    private OutputStream _output;
    private GZIPMemberOutputStream _gz;
    private ByteArrayOutputStream _buf;

    public MemberOutputStream(OutputStream output) throws IOException {
        init(output, 0);
    }

    public MemberOutputStream(OutputStream output, int compressionLevel) throws IOException {
        init(output, compressionLevel);
    }

    private void init(OutputStream output, int compressionLevel) throws IOException {
        _output = output;
        _buf = new ByteArrayOutputStream();
        _gz = new GZIPMemberOutputStream(_buf);
    }

    public void write(int b) throws IOException {
        _gz.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        _gz.write(b, off, len);
    }

    public void flush() throws IOException {
        _gz.flush();
    }

    /**
     * Closing the gzip stream appends the final block and trailer first; only then is the complete
     * member copied out.
     */
    public void close() throws IOException {
        _gz.close();

        // now write out ByteArrayOutputStream
        _buf.writeTo(_output);
        _output.flush();
    }

    public void writeAscii(String text) throws IOException {
        // Characters outside US-ASCII become the charset's replacement byte.
        _gz.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes the first line, one line per header in the map's iteration order, a blank line, then
     * the body. It does not close mos, so the member is emitted only when the caller closes it.
     */
    public static void writeHttpRequest(MemberOutputStream mos, BinaryHttpRequest httpRequest) throws IOException {
        String requestLine = httpRequest.getMethod() + " " + httpRequest.getURL() + " " + httpRequest.getVersion();
        mos.writeAscii(requestLine + "\r\n");

        Map<String,String> headers = httpRequest.getHeaders();
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            mos.writeAscii(key + ": " + headers.get(key) + "\r\n");
        }
        mos.writeAscii("\r\n");

        byte[] body = httpRequest.getBody();
        if (body != null) {
            mos.write(body);
        }
    }

    /**
     * Same layout, with a status line of version, code and status text.
     */
    public static void writeHttpResponse(MemberOutputStream mos, BinaryHttpResponse httpResponse) throws IOException {
        String statusLine = httpResponse.getVersion() + " " + httpResponse.getCode() + " " + httpResponse.getStatus();
        mos.writeAscii(statusLine + "\r\n");
        Map<String,String> headers = httpResponse.getHeaders();
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            mos.writeAscii(key + ": " + headers.get(key) + "\r\n");
        }
        mos.writeAscii("\r\n");
        byte[] body = httpResponse.getBody();
        if (body != null) {
            mos.write(body);
        }
    }
}
