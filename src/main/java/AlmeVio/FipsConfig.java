package AlmeVio;

/**
 * Shared settings of the crypto and compression code.
 */
public class FipsConfig {
    /**
     * FIPS mode: when set, the TLS pseudo-random functions are computed by the BCFIPS provider's KDF.
     */
    public static boolean fipsEnabled = false;

    /**
     * LZMA coder properties: the byte lc + 9 * lp + 45 * pb (lc 1, lp 1, pb 2), then the dictionary
     * size, 64 KiB, little-endian.
     */
    static final byte[] DEFAULT_LZMA_PROPS = {100, 0, 0, 1, 0};
}
