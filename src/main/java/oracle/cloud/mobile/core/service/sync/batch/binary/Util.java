/*
 * Low-level helpers for the gzip member streams. They cover a table-driven CRC-32, the NLEN
 * complement for stored blocks, little-endian encoding of 16- and 32-bit values, and reads that
 * turn end of stream into EOFException.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Util {

    /**
     * One entry per byte value for the reflected CRC-32 polynomial 0xedb88320 used by gzip, filled
     * once in the static block.
     */
    private static long[] crc_table = new long[256];

    static {
        for (int index = 0; index < 256; index++) {
            long value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0)
                    value = 0xedb88320L ^ (value >> 1);
                else
                    value >>= 1;
            }
            crc_table[index] = value;
        }
    }

    /**
     * Starts from 0 because each update inverts before and after its pass, so the CRC of no data
     * is 0 and updates can be chained.
     */
    public static long crc32_init() {
        return 0;
    }

    /**
     * Runs crc32 over a single byte.
     */
    public static long crc32_update(long crc, int b) {
        long c = crc ^ 0xffffffffL;
        // Only the low 8 bits of b count, so a sign-extended byte gives the same result.
        c = crc_table[(int) ((c ^ b) & 0xff)] ^ (c >> 8);
        return c ^ 0xffffffffL;
    }

    public static long crc32_update(long crc, byte[] b) {
        return crc32_update(crc, b, 0, b.length);
    }

    public static long crc32_update(long crc, byte[] b, int off, int len) {
        long c = crc ^ 0xffffffffL;
        for (int n = 0; n < len; n++) {
            // Sign extension of b[off + n] is harmless, since & 0xff keeps only the low byte.
            c = crc_table[(int) ((c ^ b[off + n]) & 0xff)] ^ (c >> 8);
        }
        return c ^ 0xffffffffL;
    }

    /**
     * Ones' complement of the low 16 bits: the NLEN field of a stored deflate block.
     */
    public static int nlen(int i) {
        // Example: nlen(5) is 0xFFFA, and nlen(0) is 0xFFFF.
        return (~i) & 0xFFFF;
    }

    /**
     * Writes only the low 16 bits, low byte first; 300 gives {0x2C, 0x01}.
     */
    public static byte[] uint16_lsb(int i) {
        byte[] res = new byte[2];
        res[0] = (byte)(i & 0x00ff); i = i >> 8;
        res[1] = (byte)(i & 0x00ff);
        return res;
    }

    /**
     * Writes only the low 32 bits, low byte first, matching the gzip trailer.
     */
    public static byte[] uint32_lsb(long i) {
        byte[] res = new byte[4];
        res[0] = (byte)(i & 0x000000ff); i = i >> 8;
        res[1] = (byte)(i & 0x000000ff); i = i >> 8;
        res[2] = (byte)(i & 0x000000ff); i = i >> 8;
        res[3] = (byte)(i & 0x000000ff);
        return res;
    }

    /**
     * Reads an unsigned 32-bit number from a little endian number.
     */
    public static long read_uint32_lsb(InputStream in) throws IOException {
        long b0 = read_byte_checked(in);
        long b1 = read_byte_checked(in);
        long b2 = read_byte_checked(in);
        long b3 = read_byte_checked(in);
        // Using long keeps b3 << 24 from turning negative, so the result is 0..2^32-1.
        return (b3<<24)|(b2<<16)|(b1<<8)|b0;
    }

    /**
     * Reads an unsigned 16-bit number from a little endian number.
     * NOTE: This method never returns values with bit 31 set, i.e. don't
     * expect negative values.
     */
    public static int read_uint16_lsb(InputStream in) throws IOException {
        int b0 = read_byte_checked(in);
        int b1 = read_byte_checked(in);
        return (b1<<8)|b0;
    }

    /**
     * Reads one uncompressed byte from the input, checking for eof.
     */
    public static int read_byte_checked(InputStream in) throws IOException {
        int value = in.read();
        if (value == -1)
            throw new EOFException();
        // Any other value breaks the InputStream.read contract and is reported with the stream's
        // class name.
        if (value < -1 || value > 255)
            throw new IOException(in.getClass().getName()
                    +".read() returned value out of range "
                    +"-1..255: "+value);
        return value;
    }

    /**
     * Skips n bytes.
     */
    public static void skip_bytes(InputStream in, int n) throws IOException {
        int buf_size = 128;
        // The buffer is at most 128 bytes; n must not be negative, or the array allocation throws.
        if (n < buf_size) buf_size = n;
        byte[] tmpbuf = new byte[buf_size];
        while (n > 0) {
            // Loops because read may return fewer bytes than asked.
            int len = in.read(tmpbuf, 0, n < tmpbuf.length ? n : tmpbuf.length);
            if (len == -1)
                throw new EOFException();
            n -= len;
        }
    }
}
