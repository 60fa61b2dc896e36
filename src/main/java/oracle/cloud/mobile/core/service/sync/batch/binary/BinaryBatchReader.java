/*
 * Wraps one input stream in a single MemberInputStream, built at construction (which reads the
 * first gzip header then); next always returns that same reader.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.IOException;
import java.io.InputStream;

public class BinaryBatchReader {
    InputStream _in;
    MemberInputStream _mis;

    public BinaryBatchReader(InputStream in) throws IOException {
        _in = in;
        _mis = new MemberInputStream(_in);
    }

    public MemberInputStream next() throws IOException {
        return _mis;
    }
}
