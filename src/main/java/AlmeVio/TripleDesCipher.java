/*
 * Static helpers for Triple DES in CBC mode with PKCS5 padding, for whole arrays and for streams.
 * Each call builds and initializes its own Cipher from the key and IV, so nothing is shared
 * between calls. The IV must be one 8-byte block.
 */
package AlmeVio;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the 3DES encryption.
 *
 */
public class TripleDesCipher {
    public static byte[] encrypt(byte[] data, byte[] key, byte[] IV) throws Exception {


        SecretKey skey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(IV));
        // Padding always adds bytes: 10 input bytes give 16 output bytes, and 16 give 24.
        return cipher.doFinal(data);
    }


    public static byte[] decrypt(byte[] encryptedData, byte[] key, byte[] IV) throws Exception {
        SecretKey skey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(IV));
        return cipher.doFinal(encryptedData);
    }

    /**
     * Writes previousblockBuffer as the first plaintext and then the stream. Each non-null hasher
     * sees the same plaintext before it is encrypted.
     */
    public static void encryptStream(byte[] previousblockBuffer, InputStream blockStream, OutputStream outputStream,
                                     byte[] key, byte[] IV, DataProcessor[] hashers) throws Exception {
        SecretKey skey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(IV));

        cipher.getBlockSize();
        int len;
        for (int i = 0; i < hashers.length; i++) {
            if (hashers[i] == null)
                continue;
            // Hashers are reset here, so each call starts them fresh, and they receive the leading
            // block before any stream data.
            hashers[i].reset();
            hashers[i].process(previousblockBuffer, 0, previousblockBuffer.length, previousblockBuffer, 0);
        }

        outputStream.write(cipher.update(previousblockBuffer));

        // Data moves in chunks of up to 0x100000 bytes (1 MiB); reading stops once read returns
        // zero or less.
        byte[] buffer = new byte[0x100000];
        while ((len = blockStream.read(buffer)) > 0) {
            for (int i = 0; i < hashers.length; i++) {
                if (hashers[i] == null)
                    continue;
                hashers[i].process(buffer, 0, len, buffer, 0);
            }
            outputStream.write(cipher.update(buffer, 0, len));
        }

        for (int i = 0; i < hashers.length; i++) {
            if (hashers[i] == null)
                continue;
            // Hashers are finished before doFinal writes the final padded block.
            hashers[i].finish(buffer, 0, 0);
        }

        outputStream.write(cipher.doFinal());
    }

    public static void decryptStream(InputStream inputStream, OutputStream blockStream,
                                     byte[] key, byte[] IV) throws Exception {
        SecretKey skey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(IV));

        int bytesRead;
        byte[] buffer = new byte[0x100000];
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            blockStream.write(cipher.update(buffer, 0, bytesRead));
        }
        // doFinal removes the padding and throws if the padding is not valid, for example after a
        // wrong key or IV.
        blockStream.write(cipher.doFinal());

    }

    public static int getBlockSize(byte[] key, byte[] IV) throws Exception {
        SecretKey skey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(IV));
        // Always 8 for DESede; the key and IV are needed only to initialize the cipher.
        return cipher.getBlockSize();
    }
}
