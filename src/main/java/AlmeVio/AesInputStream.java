package AlmeVio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a WinZip AES entry: salt, 2-byte password check, data in AES-CTR (little-endian counter
 * from 1), 10-byte HMAC-SHA1 code. Keys come from PBKDF2-HMAC-SHA1, 1000 rounds.
 */
class AesInputStream extends FilterInputStream {
    private final Cipher aes;
    private final Mac mac;
    private final byte[] counter = new byte[16];
    private final byte[] keystream = new byte[16];
    private int used = 16;
    private long remaining;

    AesInputStream(InputStream in, byte[] password, int strength, long compressedSize, DecryptionCache cache)
            throws IOException {
        super(in);
        int keyLength = 8 + 8 * strength;
        byte[] salt = readExactly(4 + 4 * strength);
        byte[] check = readExactly(2);
        remaining = compressedSize - salt.length - 2 - 10;
        try {
            String cacheKey = Arrays.toString(password) + Arrays.toString(salt);
            byte[] keys = cache.get(cacheKey);
            if (keys == null) {
                keys = deriveKeys(password, salt, 2 * keyLength + 2);
                cache.put(cacheKey, keys);
            }
            if (keys[2 * keyLength] != check[0] || keys[2 * keyLength + 1] != check[1]) {
                throw new CodedException(105, "The password is incorrect.");
            }
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keys, keyLength, keyLength, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new CodedException(105, CodedException.describe(e));
        }
    }

    private static byte[] deriveKeys(byte[] password, byte[] salt, int length) throws GeneralSecurityException {
        Mac prf = Mac.getInstance("HmacSHA1");
        prf.init(new SecretKeySpec(password, "HmacSHA1"));
        byte[] out = new byte[length];
        for (int block = 1, done = 0; done < length; block++, done += 20) {
            prf.update(salt);
            byte[] u = prf.doFinal(new byte[] {0, 0, 0, (byte) block});
            byte[] t = u.clone();
            for (int i = 1; i < 1000; i++) {
                u = prf.doFinal(u);
                for (int j = 0; j < t.length; j++) t[j] ^= u[j];
            }
            System.arraycopy(t, 0, out, done, Math.min(20, length - done));
        }
        return out;
    }

    private byte[] readExactly(int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) throw new CodedException(101, "Unexpected end of archive.");
        return b;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
    }

    /** At the end of the data the authentication code is checked (code 127 if it differs). */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (remaining <= 0) {
            if (remaining == 0) {
                remaining = -1;
                byte[] code = Arrays.copyOf(mac.doFinal(), 10);
                if (!MessageDigest.isEqual(code, readExactly(10))) {
                    throw new CodedException(127, "The authentication code is incorrect.");
                }
            }
            return -1;
        }
        if (len == 0) return 0;
        int n = in.read(buf, off, (int) Math.min(len, remaining));
        if (n <= 0) throw new CodedException(101, "Unexpected end of archive.");
        mac.update(buf, off, n);
        remaining -= n;
        try {
            for (int i = 0; i < n; i++) {
                if (used == 16) {
                    for (int k = 0; ++counter[k] == 0 && k < 15; k++) {
                    }
                    aes.doFinal(counter, 0, 16, keystream);
                    used = 0;
                }
                buf[off + i] ^= keystream[used++];
            }
        } catch (GeneralSecurityException e) {
            throw new CodedException(105, CodedException.describe(e));
        }
        return n;
    }
}
