/*
 * Writes one gzip member made only of stored deflate blocks. The fixed 10-byte header is written
 * at construction. Data is buffered in 256 bytes and updates the CRC and size. flush writes the
 * buffer as a non-final block, and close writes the final block and the CRC and size trailer.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.IOException;
import java.io.OutputStream;

public class GZIPMemberOutputStream extends OutputStream {
    private OutputStream output;
    private long isize;
    private byte[] buffer;
    private int count;
    private boolean closed;
    private long crc;

    private static byte[] GZIP_HEADER = {31, -117, 8, 0, 0, 0, 0, 0, 0, 0};

    public GZIPMemberOutputStream(OutputStream output) throws IOException {
        output.write(GZIP_HEADER);
        buffer = new byte[256];
        count = 0;
        this.output = output;
        crc = Util.crc32_init();
        isize = 0;
        closed = false;
    }

    @Override
    public void write(int b) throws IOException {
        // Flushes at 255 buffered bytes, one short of the array, so no block is longer than 255
        // bytes.
        if (count == buffer.length - 1) {
            flush();
        }
        buffer[count++] = (byte) (b & 0xff);
        isize++;
        crc = Util.crc32_update(crc, b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // OutputStream's default calls write(int) per byte, so the buffer, CRC and size are all
        // updated one byte at a time.
        super.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) {
            output.write(0);
            output.write(Util.uint16_lsb(count));
            output.write(Util.uint16_lsb(Util.nlen(count)));
            output.write(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            // The final block is written even when empty, so every member ends with a BFINAL block
            // and its trailer.
            output.write(1);
            output.write(Util.uint16_lsb(count));
            output.write(Util.uint16_lsb(Util.nlen(count)));
            output.write(buffer, 0, count);
            output.write(Util.uint32_lsb(crc));
            output.write(Util.uint32_lsb(isize & 0xffffffffL));
        }
    }
}
