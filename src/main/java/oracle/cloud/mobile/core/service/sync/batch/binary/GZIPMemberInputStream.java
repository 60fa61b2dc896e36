/*
 * Reads a stream of gzip members whose data is stored (uncompressed) deflate blocks. It parses
 * each member's header and loads one stored block at a time into a 64 KiB buffer. It keeps a
 * running CRC and size, checked against the trailer after the final block. read returns -1 once at
 * the end of each member; if another member follows, its header is read then, so later reads carry
 * on into it. After the last member, that extra read throws EOFException. Any block type other
 * than stored is rejected.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

/**
 * Reads data from a gzip archive whose members consist of stored
 * (uncompressed) deflate blocks.
 */
public class GZIPMemberInputStream extends InputStream {
    /**
     * The current input stream.
     */
    private InputStream input;

    /**
     * Data of the current stored block. deflate_buffer[0..deflate_count-1]
     * holds the block, deflate_buffer[deflate_readpos..deflate_count-1]
     * contains data that has not been read yet.
     */
    private byte[] deflate_buffer;
    private int deflate_readpos; // index into deflate_buffer if deflate_count != 0
    private int deflate_count; // size of the current block, or -1 at end of member
    /**
     * Running CRC-32 of the current member's data, reset for each member and compared with the
     * trailer after the final block.
     */
    private long crc;

    /**
     * Total number of bytes of the current member.
     */
    private long isize;

    /**
     * Whether the stream was already closed.
     */
    private boolean closed;

    /**
     * End of member and end of stream flags.
     */
    private boolean eom, eos;

    /**
     * The GZIP magic number, as read in little endian order.
     */
    public static final int GZIP_MAGIC = 0x8b1f;

    /**
     * Bit mask for the flags field.
     */
    private static final int FHCRC = 2, FEXTRA = 4,
            FNAME = 8, FCOMMENT = 16;

    /**
     * Creates a GZIPMemberInputStream from the given InputStream.
     */
    public GZIPMemberInputStream(InputStream in) throws IOException {
        // The first header is read before any field is set, so input without the gzip magic fails
        // here, in the constructor.
        readHeader(in);
        input = in;
        // Large enough for any stored block, since LEN is a 16-bit field of at most 65535.
        deflate_buffer = new byte[65536];
        deflate_readpos = 0;
        deflate_count = 0;

        crc = Util.crc32_init();
        isize = 0;

        closed = false;
    }

    /**
     * Only sets the end flags: the wrapped stream stays open, and a later read returns -1 or
     * throws EOFException.
     */
    public void close() throws IOException {
        if (!closed) {
            eos = true;
            eom = true;
            closed = true;
        }
    }

    /**
     * Reads the GZIP header from the given stream.
     */
    private int readHeader(InputStream in) throws IOException {
        /* GZIP hasn't got much magic, but we'll try anyway. */
        if (Util.read_uint16_lsb(in) != GZIP_MAGIC)
            throw new ZipException("Not in GZIP format");

        /* GZIP hasn't got much compression methods, either... */
        if (Util.read_byte_checked(in) != Deflater.DEFLATED)
            throw new ZipException("Unsupported compression method");

        // Flag bits say which optional fields follow the fixed part.
        int flg = Util.read_byte_checked(in);

        /* Ignore mtime, xflags and os */
        Util.skip_bytes(in, 6);

        // Counts the header bytes consumed, starting with the fixed 10; callers ignore the value.
        int headerLen = 10;

        // Example: an extra field of 5 bytes adds 7 to headerLen, 5 plus its 2-byte length prefix.
        if ((flg & FEXTRA) == FEXTRA) {
            int extraLen = Util.read_uint16_lsb(in);
            Util.skip_bytes(in, extraLen);
            headerLen += extraLen + 2;
        }

        // Zero-terminated name; the count includes the terminating zero.
        if ((flg & FNAME) == FNAME) {
            while (true) {
                headerLen++;
                if (Util.read_byte_checked(in) == 0)
                    break;
            }
        }

        if ((flg & FCOMMENT) == FCOMMENT) {
            while (true) {
                headerLen++;
                if (Util.read_byte_checked(in) == 0)
                    break;
            }
        }

        // The header CRC is consumed but not compared.
        if ((flg & FHCRC) == FHCRC) {
            Util.read_uint16_lsb(in);
            headerLen += 2;
        }

        return headerLen;
    }

    /**
     * Reads one gzip block.
     *
     * @return Number of bytes read, or -1 for end of member.
     */
    private int deflate_read_block() throws IOException {
        if (eom) {
            return -1;
        }

        // For a stored block this whole byte is the block header: bit 0 is BFINAL and bits 1-2 are
        // BTYPE, with the rest padding up to the byte boundary.
        int bType = input.read();
        if ((bType & 1) != 0) {
            eom = true;
        }

        switch (bType & 0x06) {
            case 0x00: {
                deflate_count = 0;

                // LEN, then NLEN, which must be LEN's ones' complement in 16 bits.
                int size = Util.read_uint16_lsb(input);
                if (Util.nlen(size) != Util.read_uint16_lsb(input)) {
                    throw new IOException("corrupted gzip data.");
                }

                int read = 0;
                // Loops because read may return fewer bytes than asked; a LEN of 0 asks for 0
                // bytes and ends after one pass.
                do {
                    read = input.read(deflate_buffer, deflate_count,
                            size - deflate_count);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    deflate_count += read;
                } while (deflate_count < size);

                // CRC and size build up over all blocks of the member, not per block.
                crc = Util.crc32_update(crc, deflate_buffer, 0, deflate_count);
                isize += deflate_count;
                deflate_readpos = 0;

                /* Verify the crc and size. */
                if (eom) {
                    // The trailer follows only the final block: CRC-32, then the size modulo 2^32,
                    // both little endian.
                    if (crc != Util.read_uint32_lsb(input)) {
                        throw new ZipException("Corrupt CRC");
                    }

                    if ((isize & 0xffffffffL) != Util.read_uint32_lsb(input)) {
                        throw new ZipException("Corrupt data size");
                    }
                }
                return deflate_count;
            }
            default:
                throw new IOException("GZIPMemberInputStream doesn't support compression yet.");
        }
    }

    /**
     * Called once a member's blocks are used up. If the stream is already finished it throws
     * EOFException; otherwise it tries to read the next member's header and resets the per-member
     * state. EOF inside that header sets eos instead, so the next call throws. The returned flag
     * is not used by callers.
     */
    private boolean checkEndOfStream() throws EOFException, IOException {
        if (eom) {
            if (eos) {
                throw new EOFException();
            }

            try {
                readHeader(input);
                crc = Util.crc32_init();
                isize = 0;
                deflate_readpos = 0;
                deflate_count = 0;
                eom = false;
            } catch (EOFException ex) {
                eos = true;
            }
            return true;
        }
        return false;
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return deflate_read(buf, off, len);
    }

    public int read() throws IOException {
        // A new block is loaded when none is loaded yet or the current one is fully read.
        if (deflate_count == 0 || deflate_count == deflate_readpos) {
            deflate_count = deflate_read_block();
        }
        // -1 ends the member; 0 is an empty stored block, so it tries again with the next block.
        switch (deflate_count) {
            case -1: {
                checkEndOfStream();
                return -1;
            }
            case 0: {
                return read();
            }
        }
        return deflate_buffer[deflate_readpos++] & 0xff;
    }

    private int deflate_read(byte[] buf, int off, int len) throws IOException {
        if (deflate_count == 0 || deflate_count == deflate_readpos) {
            deflate_count = deflate_read_block();
        }
        switch (deflate_count) {
            case -1: {
                checkEndOfStream();
                return -1;
            }
            case 0: {
                return deflate_read(buf, off, len);
            }
        }
        // Copies at most what is left of the current block, so one call never spans two blocks and
        // may return fewer than len bytes.
        int count = deflate_count - deflate_readpos;
        if (count > len) {
            count = len;
        }
        System.arraycopy(deflate_buffer, deflate_readpos, buf, off, count);
        deflate_readpos += count;
        return count;
    }
}
