package AlmeVio;

import java.security.SecureRandom;

/**
 * Source of random bytes backed by the BCFIPS provider.
 */
class FipsSecureRandom extends ByteHandler {

    // Random number generator.
    private String algorithm;
    /**
     * Two generators are shared across all instances and created on first use: one for NONCEANDIV,
     * one for everything else.
     */
    private static SecureRandom defaultRandom = null;
    private static SecureRandom nonceRandom = null;

    // ---------------------------------------------------------------------------
    // Public Static Methods
    // ---------------------------------------------------------------------------

    /**
     * Generates a random byte array.
     * 
     * @param nSize
     *            int; The randm number size in bytes.
     * @return byte[]; The random number
     */
    public static byte[] generateNonce(int nSize) {
        // Init the secure random if not already.
        if (null == FipsSecureRandom.nonceRandom) {
            // If creation fails, the field stays null, so each later call tries again and throws
            // again.
            FipsSecureRandom.nonceRandom = createRandom("NONCEANDIV");
        }

        // Generate the random bytes
        byte[] ret = new byte[nSize];
        FipsSecureRandom.nonceRandom.nextBytes(ret);
        return ret;
    }

    /**
     * Generates a random byte array.
     * 
     * @param nSize
     *            int; The randm number size in bytes.
     * @return byte[]; The random number
     */
    public static byte[] generateBytes(int nSize) {
        // Init the secure random if not already.
        if (null == FipsSecureRandom.defaultRandom) {
            FipsSecureRandom.defaultRandom = createRandom("DEFAULT");
        }

        // Generate the random bytes
        byte[] ret = new byte[nSize];
        FipsSecureRandom.defaultRandom.nextBytes(ret);
        return ret;
    }

    // ---------------------------------------------------------------------------
    // Constructors and instance methods
    // ---------------------------------------------------------------------------

    /**
     * Creates a random source for the given algorithm.
     * 
     * @param algorithm
     *            This is one of the approved algorithms: NONCEANDIV, DEFAULT.
     */
    public FipsSecureRandom(String algorithm) {
        // The name must not be null. It is upper-cased, so any case of NONCEANDIV picks the nonce
        // generator and every other value uses DEFAULT.
        this.algorithm = algorithm.toUpperCase();
    }

    /**
     * Fills a buffer with random bytes.
     * 
     * @param buf
     *            byte[]; The output buffer.
     * @throws DecodeException
     */
    public void handle(byte[] buf) {
        SecureRandom rand = null;

        // Use the proper Secure Radom generator.
        if (algorithm.equals("NONCEANDIV")) {
            if (null == FipsSecureRandom.nonceRandom) {
                FipsSecureRandom.nonceRandom = createRandom("NONCEANDIV");
            }
            rand = FipsSecureRandom.nonceRandom;
        } else {
            if (null == defaultRandom) {
                defaultRandom = createRandom("DEFAULT");
            }
            rand = defaultRandom;
        }
        rand.nextBytes(buf);
    }

    /*
     * This static method returns the specified secure random number generator for the implementation. @param algorithm The algorithm of the secure random number generator. @return SecureRandom; The SecureRandom for the specified algorithm.
     */
    private static SecureRandom createRandom(String algorithm) {
        SecureRandom ret;
        try {
            // The BCFIPS provider must be registered; an unknown algorithm or missing provider
            // becomes a DecodeException with only the message.
            ret = SecureRandom.getInstance(algorithm, "BCFIPS");
        } catch (Exception e) {
            throw new DecodeException(e.getMessage());
        }
        return ret;
    }
}
