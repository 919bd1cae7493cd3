package AlmeVio;

/**
 * Shared settings of the compression and crypto code.
 */
class FipsConfig {
    /**
     * LZMA coder properties: the byte lc + 9 * lp + 45 * pb (lc 1, lp 1, pb 2), then the dictionary
     * size, 64 KiB, little-endian.
     */
    static final byte[] DEFAULT_LZMA_PROPS = {100, 0, 0, 1, 0};
}
