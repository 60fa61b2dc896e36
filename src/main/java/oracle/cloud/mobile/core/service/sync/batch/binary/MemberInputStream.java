/*
 * Reads one gzip-wrapped member and can parse it as an HTTP request or response. The stream
 * methods pass through to a GZIPMemberInputStream. readAll gathers the current member's bytes.
 * Each parser splits those bytes on CR LF into a first line, header lines and a blank line, and
 * takes the rest as the body.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MemberInputStream extends InputStream {
    InputStream _in;
    GZIPMemberInputStream _gz;

    public MemberInputStream(InputStream inputStream) throws IOException {
        _in = inputStream;
        _gz = new GZIPMemberInputStream(_in);
    }

    public int read() throws IOException {
        return _gz.read();
    }

    public int read(byte[] b) throws IOException {
        return _gz.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return _gz.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return _gz.skip(n);
    }

    public int available() throws IOException {
        return _gz.available();
    }

    public void close() throws IOException {
        _gz.close();
    }

    public synchronized void mark(int readlimit) {
        _gz.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        _gz.reset();
    }

    public boolean markSupported() {
        return _gz.markSupported();
    }

    /**
     * The gzip reader returns -1 at the end of the current member, so this collects exactly one
     * member.
     */
    public byte[] readAll() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int len = 0;
        while ((len = read(buf)) >= 0) {
            baos.write(buf, 0, len);
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Gives the index of the CR of the first CR LF at or after start, or -1.
     */
    private static int indexOfCrLf(byte[] data, int start) {
        for (int i = start; i < data.length - 1; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n')
                return i;
        }
        return -1;
    }

    public static BinaryHttpRequest readHttpRequest(MemberInputStream mis) throws IOException {
        byte[] data = mis.readAll();
        int start = 0;
        int end = indexOfCrLf(data, start + 2);
        // The data must contain a CR LF; without one, end is -1 and the String constructor throws.
        String line = new String(data, start, end-start, StandardCharsets.US_ASCII);
        int pos = line.indexOf(' ');
        String method = line.substring(0, pos);
        line = line.substring(pos + 1);
        pos = line.indexOf(' ');
        String url = line.substring(0, pos);
        String version = line.substring(pos + 1);

        Map<String,String> headers = new HashMap<>();
        // start now points at the CR LF ending the first line, so each header string begins with
        // the previous line's CR LF, which trim strips from the key.
        start = end;
        while (true) {
            // +2 to skip the CR/LF that ends the previous line
            end = indexOfCrLf(data, start + 2);
            // A CR LF straight after the previous one is the blank line. Example: for
            // "...\r\n\r\nbody", the search from start + 2 finds end == start + 2.
            if (end == start + 2) {
                break;
            }
            // Without a blank line, end is set past the data, so start = end + 2 exceeds its
            // length and the body stays null.
            if (end < 0) {
                end = data.length;
                break;
            }
            line = new String(data, start, end - start, StandardCharsets.US_ASCII);
            // A header line without a colon gives pos -1, and substring throws.
            pos = line.indexOf(":");
            String key = line.substring(0,pos).trim();
            String value = line.substring(pos+1).trim();
            // A repeated header name keeps only its last value.
            headers.put(key, value);
            start = end;
        }

        byte[] body = null;
        // Skips the blank line's CR LF; if nothing follows, body is null rather than an empty
        // array.
        start = end + 2;
        if (start < data.length) {
            body = new byte[data.length - start];
            System.arraycopy(data, start, body, 0, data.length - start);
        }
        return new BinaryHttpRequest(method, url, headers, body, version);
    }

    /**
     * Parses the same way as readHttpRequest, but the first line is version, code and status text.
     * The status runs to the end of the line, so it may contain spaces.
     */
    public static BinaryHttpResponse readHttpResponse(MemberInputStream mis) throws IOException {
        byte[] data = mis.readAll();
        int start = 0;
        int end = indexOfCrLf(data, start + 2);
        String line = new String(data, start, end-start, StandardCharsets.US_ASCII);
        int pos = line.indexOf(' ');
        String version = line.substring(0, pos);
        line = line.substring(pos + 1);
        pos = line.indexOf(' ');
        // A code that is not a number throws NumberFormatException.
        int code = Integer.parseInt(line.substring(0, pos));
        String status = line.substring(pos + 1);

        Map<String,String> headers = new HashMap<>();
        start = end;
        while (true) {
            // +2 to skip the CR/LF that ends the previous line
            end = indexOfCrLf(data, start + 2);
            if (end == start + 2) {
                break;
            }
            if (end < 0) {
                end = data.length;
                break;
            }
            line = new String(data, start, end - start, StandardCharsets.US_ASCII);
            pos = line.indexOf(":");
            String key = line.substring(0,pos).trim();
            String value = line.substring(pos+1).trim();
            headers.put(key, value);
            start = end;
        }

        byte[] body = null;
        start = end + 2;
        if (start < data.length) {
            body = new byte[data.length - start];
            System.arraycopy(data, start, body, 0, data.length - start);
        }
        return new BinaryHttpResponse(code, status, headers, body, version);
    }
}
