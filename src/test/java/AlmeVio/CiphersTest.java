package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.Test;

/** Stream and block ciphers against the JDK and the BCFIPS provider. */
class CiphersTest {
  static byte[] bytes(int n, int start) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (start + i);
    return b;
  }

  static byte[] jce(String transformation, String provider, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher c = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
    String algorithm = transformation.split("/")[0];
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), iv == null ? null : new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  @Test
  void chaCha20MatchesRfc8439() throws Exception {
    // RFC 8439 2.4.2: key 00..1f, nonce 00 00 00 00 00 00 00 4a 00 00 00 00, counter 1.
    byte[] key = bytes(32, 0);
    byte[] nonce = {0, 0, 0, 0, 0, 0, 0, 0x4a, 0, 0, 0, 0};
    byte[] text = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, "
        + "sunscreen would be it.").getBytes(StandardCharsets.US_ASCII);
    Cipher jdk = Cipher.getInstance("ChaCha20");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 1));
    byte[] expected = jdk.doFinal(text);
    assertEquals("6e2e359a2568f980", String.format("%016x", new java.math.BigInteger(1, Arrays.copyOf(expected, 8))));

    SalsaStreamCipher cipher = new SalsaStreamCipher(key, nonce, 1, 1, 1);
    byte[] out = new byte[text.length];
    cipher.process(text, 0, 10, out, 0);
    cipher.process(text, 10, text.length - 10, out, 10);
    assertArrayEquals(expected, out);

    CipherSpec2 spec = new CipherSpec2();
    spec.setSeed(1);
    assertArrayEquals(expected, spec.createEncryptor(key, nonce).transform(text, 0, text.length));
    assertArrayEquals(text, spec.createDecryptor(key, nonce).transform(expected, 0, expected.length));
  }

  @Test
  void twofishMatchesTheFipsProvider() throws Exception {
    Security.addProvider(new BouncyCastleFipsProvider());
    byte[] zero = new byte[16];
    byte[] kat = new KeyedBlockCipher(zero, null, 1, 1, 0).transform(zero, 0, 16);
    assertArrayEquals(jce("Twofish/ECB/NoPadding", "BCFIPS", zero, null, zero), kat);
    assertEquals("9f589f5cf6122c32b6bfec2f2ae8c35a", String.format("%032x", new java.math.BigInteger(1, kat)));

    byte[] key = bytes(24, 3), iv = bytes(16, 100), text = bytes(48, 7);
    assertArrayEquals(jce("Twofish/ECB/NoPadding", "BCFIPS", key, null, text),
        new KeyedBlockCipher(key, iv, 1, 1, 0).transform(text, 0, text.length));
    CipherSpec spec = new CipherSpec();
    byte[] key32 = bytes(32, 9);
    byte[] encrypted = spec.newEncryptor(key32, iv).transform(text, 0, text.length);
    assertArrayEquals(jce("Twofish/CBC/NoPadding", "BCFIPS", key32, iv, text), encrypted);
    assertArrayEquals(text, spec.newDecryptor(key32, iv).transform(encrypted, 0, encrypted.length));
  }

  @Test
  void tripleDesAesAndPasswordRoundTrips() throws Exception {
    byte[] key = bytes(24, 1), iv = bytes(8, 50), head = bytes(5, 200), body = bytes(1000, 0);
    byte[] whole = new byte[head.length + body.length];
    System.arraycopy(head, 0, whole, 0, head.length);
    System.arraycopy(body, 0, whole, head.length, body.length);
    byte[] encrypted = TripleDesCipher.encrypt(whole, key, iv);
    assertArrayEquals(jce("DESede/CBC/PKCS5Padding", null, key, iv, whole), encrypted);
    assertArrayEquals(whole, TripleDesCipher.decrypt(encrypted, key, iv));
    IncrementalDigest sha = CryptoFactory.createDigest("SHA1");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TripleDesCipher.encryptStream(head, new ByteArrayInputStream(body), out, key, iv, new DataProcessor[] {null, sha});
    assertArrayEquals(encrypted, out.toByteArray());
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(whole), CryptoFactory.getHash(sha));
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    TripleDesCipher.decryptStream(new ByteArrayInputStream(encrypted), back, key, iv);
    assertArrayEquals(whole, back.toByteArray());

    String text = "Some connection value, é & <more>";
    String aes = AesCipher.fromKeyMaterial("key material").encrypt(text);
    byte[] derived = new PasswordDeriveBytes().deriveBytes("key material".getBytes(StandardCharsets.UTF_8), 48);
    assertArrayEquals(jce("AES/CBC/PKCS5Padding", null, Arrays.copyOf(derived, 32), Arrays.copyOfRange(derived, 32, 48),
        text.getBytes(StandardCharsets.UTF_8)), Base64.getDecoder().decode(aes));
    assertEquals(text, AesCipher.fromKeyMaterial("key material").decrypt(aes));
    assertEquals("AES256", AesCipher.fromKeyMaterial("x").getAlgorithmName());

    PasswordCrypto crypto = PasswordCrypto.create("pw");
    String scrambled = crypto.encrypt(text);
    assertNotEquals(text, scrambled);
    assertEquals(text, PasswordCrypto.create("pw").decrypt(scrambled));
  }
}
