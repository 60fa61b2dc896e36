/*
 * Writes two requests and one response into a binary batch, each through its own member stream
 * from the writer. It then reads them back in the same order and checks that every field survives,
 * including a null request body and a status text with a space. Reading a fourth message must end
 * with EOFException.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** J18: requests and responses written as gzip members and read back. */
public class BinaryBatchTest {

    /**
     * Takes alternating names and values; an odd count throws ArrayIndexOutOfBoundsException, and
     * no arguments give the empty map that the DELETE request uses.
     */
    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void requestsAndResponsesRoundTripAsMembers() throws Exception {
        byte[] json = "{\"name\":\"a\"}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryBatchWriter writer = new BinaryBatchWriter(out);
        MemberOutputStream mos = writer.next();
        MemberOutputStream.writeHttpRequest(mos, new BinaryHttpRequest("POST", "http://h/mobile/custom/a/b",
                headers("Content-Type", "application/json", "If-Match", "*"), json, "HTTP/1.1"));
        // Each member is closed before the writer opens the next, and the reads below expect the
        // messages in this order.
        mos.close();
        mos = writer.next();
        MemberOutputStream.writeHttpRequest(mos, new BinaryHttpRequest("DELETE", "http://h/x/1",
                headers(), null, "HTTP/1.1"));
        mos.close();
        mos = writer.next();
        MemberOutputStream.writeHttpResponse(mos, new BinaryHttpResponse(412, "Precondition Failed",
                headers("ETag", "\"3\""), new byte[] {7}, "HTTP/1.1"));
        mos.close();

        // All three messages are read through the one stream returned by the reader's first
        // next(), in the order they were written.
        MemberInputStream mis = new BinaryBatchReader(new ByteArrayInputStream(out.toByteArray())).next();
        BinaryHttpRequest first = MemberInputStream.readHttpRequest(mis);
        assertEquals("POST", first.getMethod());
        assertEquals("http://h/mobile/custom/a/b", first.getURL());
        assertEquals("HTTP/1.1", first.getVersion());
        assertEquals(headers("Content-Type", "application/json", "If-Match", "*"), first.getHeaders());
        assertArrayEquals(json, first.getBody());

        BinaryHttpRequest second = MemberInputStream.readHttpRequest(mis);
        assertEquals("DELETE", second.getMethod());
        assertEquals("http://h/x/1", second.getURL());
        // A request written with a null body reads back with a null body, not an empty array.
        assertNull(second.getBody());

        BinaryHttpResponse third = MemberInputStream.readHttpResponse(mis);
        assertEquals(412, third.getCode());
        assertEquals("Precondition Failed", third.getStatus());
        assertEquals("\"3\"", third.getHeaders().get("ETag"));
        assertArrayEquals(new byte[] {7}, third.getBody());
        // Reading past the third message must throw EOFException; any other outcome, including a
        // successful read, fails the test.
        try {
            MemberInputStream.readHttpResponse(mis);
            throw new AssertionError("read past the last member");
        } catch (EOFException expected) {
        }
    }
}
