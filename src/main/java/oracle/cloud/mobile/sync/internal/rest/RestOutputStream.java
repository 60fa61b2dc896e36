package oracle.cloud.mobile.sync.internal.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * This class is used for a Rest Client Callback OutputStream which inherits
 * from the OutputStream class. The output stream is created by the
 * REST Client and handed to the callback method onPopulateBodyStream.
 * Additionally, any data being written to outputstream to the REST Client is 
 * also copied locally. The local copy can be retrieved at a
 * later time.
 */
public final class RestOutputStream extends OutputStream {

    /**
     * This is read and written only while holding notifier, so a close that finishes before
     * waitForClose is not missed.
     */
    private boolean isClosed = false;
    private Object notifier = new Object();
    private OutputStream networkStream;
    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * 
     * @param networkStream
     *            The stream for writing data to @link RestClient. The contents are also copied locally
     */
    public RestOutputStream(OutputStream networkStream) {
        this.networkStream = networkStream;
        this.byteArrayOutputStream = new ByteArrayOutputStream();
    }

    /**
     * This returns at once if close already ran; otherwise it waits until close has run.
     */
    public void waitForClose() throws InterruptedException {
        synchronized (notifier) {
            while (!isClosed) {
                notifier.wait();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Both streams close before the flag is set. If either close throws, the waiting threads
        // are still released, and the exception goes on to the caller.
        try {
            this.networkStream.close();
            this.byteArrayOutputStream.close();
        } finally {
            synchronized ( notifier ) {
                isClosed = true;
                notifier.notifyAll();
            }
        }

    }

    /**
     * @see OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        this.networkStream.flush();
        this.byteArrayOutputStream.flush();
    }

    /**
     * @see OutputStream#write(int)
     */
    @Override
    public void write(int oneByte) throws IOException {
        // Each write goes to the network first and then to the local copy, so the copy holds only
        // bytes the network accepted.
        this.networkStream.write(oneByte);
        this.byteArrayOutputStream.write(oneByte);
    }

    /**
     * @see OutputStream#write(byte[])
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        this.networkStream.write(buffer);
        this.byteArrayOutputStream.write(buffer);
    }

    /**
     * @return The contents of the output stream that have been written in bytes
     */
    public byte[] getContentBytes() {

        // This returns a new array with everything written so far; later writes do not change it.
        return this.byteArrayOutputStream.toByteArray();
    }
}
