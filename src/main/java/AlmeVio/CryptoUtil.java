package AlmeVio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the JDK's providers.
 */
public class CryptoUtil {
    /**
     * The digest by an algorithm name (SHA-256, MD5, ...) of bytes, or of a text's UTF-8 bytes.
     */
    public static byte[] digest(String algorithm, Object data) throws ApiException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data instanceof byte[] ? (byte[]) data : PlatformUtils.toBytes(String.valueOf(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException("CryptoException", "No digest " + algorithm + ": " + e.getMessage());
        }
    }
}
