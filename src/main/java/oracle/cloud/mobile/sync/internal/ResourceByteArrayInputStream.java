/*
 * Exposes the protected buf array of ByteArrayInputStream, so the bytes of a stream that has
 * already been read can be handed to another consumer.
 */
package oracle.cloud.mobile.sync.internal;

import java.io.ByteArrayInputStream;

/**
 * This subclass of ByteArrayInputStream adds getBuffer() to the API.  getBuffer is useful for access to the underlying
 * array in cases where the stream has already been read so that we can pass the populated buffer over to another consumer.
 */
public class ResourceByteArrayInputStream extends ByteArrayInputStream {
    public ResourceByteArrayInputStream(byte[] array) {
        super(array);
    }

    /**
     * Get access to the underlying buffer.
     *
     * @return the internal buffer
     */
    public byte[] getBuffer() {
        // Returns the array that was given to the constructor, whatever the current read position.
        return buf;
    }
}
