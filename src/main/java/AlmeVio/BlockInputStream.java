package AlmeVio;

import java.io.InputStream;

/** The inflating stream over a bzip2 engine, for zip method 12. */
class BlockInputStream extends DecompressingInputStream {
    BlockInputStream(InputStream in, Bzip2Decoder decoder, int bufferSize, int crc, boolean verify) {
        super(in, decoder, bufferSize, crc, verify);
    }
}
