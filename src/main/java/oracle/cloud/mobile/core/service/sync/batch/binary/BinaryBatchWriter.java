/*
 * Gives out a fresh MemberOutputStream on each call to next, all sharing one output; each member
 * reaches that output only when the caller closes it.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.IOException;
import java.io.OutputStream;

public class BinaryBatchWriter {
    private OutputStream _output;
    private MemberOutputStream memberOutputStream;

    public BinaryBatchWriter(OutputStream output) {
        _output = output;
    }

    public MemberOutputStream next() throws IOException {
        return next(0);
    }

    public MemberOutputStream next(int compressionLevel) throws IOException {
        memberOutputStream = new MemberOutputStream(_output, compressionLevel);
        return memberOutputStream;
    }
}
