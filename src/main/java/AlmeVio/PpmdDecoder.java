package AlmeVio;

/**
 * PPMd (zip method 98): no decoder for it is at hand, so opening such an entry fails with the
 * unsupported-method error.
 */
class PpmdDecoder extends DecompressEngine {
    PpmdDecoder(long compressedSize) throws CodedException {
        throw new CodedException(199, "Unsupported compression method");
    }
}
