package AlmeVio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the JDK's providers, and password-keyed text scrambling.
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

    /**
     * XORs the low byte of each character with a keystream of SHA-256(password, block counter);
     * applied twice with the same password it gives the text back.
     */
    static String crypt(String password, String text) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        char[] chars = text.toCharArray();
        byte[] stream = null;
        for (int i = 0; i < chars.length; i++) {
            if (i % 32 == 0) {
                sha.update(password.getBytes(StandardCharsets.UTF_8));
                stream = sha.digest(new byte[] {(byte) (i >>> 29), (byte) (i >>> 21), (byte) (i >>> 13), (byte) (i >>> 5)});
            }
            chars[i] ^= stream[i % 32] & 0xff;
        }
        return new String(chars);
    }
}
