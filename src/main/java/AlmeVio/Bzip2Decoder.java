package AlmeVio;

import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/** Bzip2 (zip method 12) engine: gathers the input as Deflate64Decoder does, decodes bzip2. */
class Bzip2Decoder extends Deflate64Decoder {
    protected InputStream open(InputStream in) throws IOException {
        return new BZip2CompressorInputStream(in);
    }
}
