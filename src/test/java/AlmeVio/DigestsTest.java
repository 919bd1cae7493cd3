package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.Test;

/** Digests, MACs, PRFs and key derivation against the JDK's own. */
class DigestsTest {
  static final byte[] TEXT = "The quick brown fox jumps over the lazy dog, more than one block of it. "
      .repeat(4).getBytes(StandardCharsets.UTF_8);

  static byte[] jdk(String algorithm, byte[]... parts) throws Exception {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    for (byte[] p : parts) md.update(p);
    return md.digest();
  }

  static byte[] hmac(String algorithm, byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key, algorithm));
    return mac.doFinal(data);
  }

  /** P_hash of RFC 5246 section 5. */
  static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] a = seed;
    while (out.size() < length) {
      a = hmac(algorithm, secret, a);
      out.write(hmac(algorithm, secret, concat(a, seed)));
    }
    byte[] r = new byte[length];
    System.arraycopy(out.toByteArray(), 0, r, 0, length);
    return r;
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  void hashesAndMacsMatchTheJdk() throws Exception {
    Digest224 d = new Digest224();
    d.update(TEXT, 0, 100);
    Digest224 copy = (Digest224) d.clone();
    d.update(TEXT, 100, TEXT.length - 100);
    assertArrayEquals(jdk("SHA-512/224", TEXT), d.digest());
    copy.update(TEXT, 100, TEXT.length - 100);
    assertArrayEquals(jdk("SHA-512/224", TEXT), copy.digest());
    assertArrayEquals(jdk("SHA-512", TEXT), new DigestVariant().digest(TEXT));
    assertArrayEquals(jdk("SHA3-224", TEXT), new DefaultSettings().digest(TEXT));
    assertArrayEquals(jdk("SHA3-224", TEXT), ((DefaultSettings) new DefaultSettings().clone()).digest(TEXT));
    byte[] key = "key".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(hmac("HmacSHA224", key, TEXT), new Sha224Mac(key).computeHash(TEXT));
  }

  @Test
  void tlsPrfsMatchTheJdkAndTheFipsProvider() throws Exception {
    Security.addProvider(new BouncyCastleFipsProvider());
    byte[] secret = new byte[48];
    for (int i = 0; i < secret.length; i++) secret[i] = (byte) (i * 7);
    byte[] seed = concat("master secret".getBytes(StandardCharsets.US_ASCII), TEXT);
    byte[] tls12 = pHash("HmacSHA256", secret, seed, 100);
    byte[] tls10 = pHash("HmacMD5", java.util.Arrays.copyOf(secret, 24), seed, 100);
    byte[] sha1 = pHash("HmacSHA1", java.util.Arrays.copyOfRange(secret, 24, 48), seed, 100);
    for (int i = 0; i < tls10.length; i++) tls10[i] ^= sha1[i];
    assertArrayEquals(tls12, TlsPrf.prfSha256(secret, seed, 100));
    assertArrayEquals(tls10, TlsPrf.prfMd5Sha1(secret, seed, 100));
    // SSL 3.0: MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) + ..., 104 bytes
    assertEquals("9b0a8b198ae3d66a0f0e3117f637bddedf0147499cc259c23f6bb4876572dd6fc6d2903eec2fa2e8ed1bb9916944751885"
        + "fa39d59b1c8e79e6cec833a168179414d55bbe69e4c8b01e9892cd464fbddee907687b4128dee8791ce7fd895d529b47f4818cce43bb0a",
        HexFormat.of().formatHex(TlsPrf.prfSsl3(secret, seed, 104)));
    SalesforceDriverInfo.enableFipsMode();
    try {
      assertThrows(DecodeException.class, () -> TlsPrf.prfSsl3(secret, seed, 104));
      assertArrayEquals(tls12, TlsPrf.prfSha256(secret, seed, 100));
      assertArrayEquals(tls10, TlsPrf.prfMd5Sha1(secret, seed, 100));
      assertEquals(16, FipsSecureRandom.generateNonce(16).length);
    } finally {
      FipsConfig.fipsEnabled = false;
    }
  }

  @Test
  void keyDerivationsAndPrimeSieve() throws Exception {
    byte[] input = "passphrase".getBytes(StandardCharsets.UTF_8);
    byte[] kdf = new PasswordDeriveBytes().deriveBytes(input, 30);
    assertArrayEquals(concat(jdk("SHA-1", input, new byte[] {0, 0, 0, 0}),
        java.util.Arrays.copyOf(jdk("SHA-1", input, new byte[] {0, 0, 0, 1}), 10)), kdf);
    // RFC 6070 PBKDF2-HMAC-SHA1 vectors: password, salt, iterations, derived key
    String[][] rfc6070 = {{"password", "salt", "1", "0c60c80f961f0e71f3a9b524af6012062fe037a6"},
        {"password", "salt", "4096", "4b007901b765489abead49d926f721d065a429c1"},
        {"passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", "4096",
            "3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038"},
        {"pass\0word", "sa\0lt", "4096", "56fa6aa75548099dcc37d7f03425e0c3"}};
    for (String[] v : rfc6070) {
      PbkdfGenerator pbkdf = new PbkdfGenerator(v[1].getBytes(StandardCharsets.UTF_8),
          v[0].getBytes(StandardCharsets.UTF_8), Integer.parseInt(v[2]));
      assertEquals(v[3], HexFormat.of().formatHex(pbkdf.deriveKey(v[3].length() / 2)));
    }

    LinearSieve sieve = new LinearSieve(BigInteger.valueOf(40001), BigInteger.valueOf(60001), BigInteger.TWO);
    int count = 0;
    for (BigInteger n = sieve.next(); n != null; n = sieve.next()) {
      assertTrue(n.isProbablePrime(40), n.toString());
      count++;
    }
    int primes = 0;
    for (int n = 40001; n <= 60001; n += 2) if (BigInteger.valueOf(n).isProbablePrime(40)) primes++;
    assertEquals(primes, count);
  }

  @Test
  void mysqlNativePasswordTokenVerifies() throws Exception {
    byte[] salt = CryptoFactory.randomBytes(20), key = CryptoFactory.randomBytes(32);
    byte[] stage1 = jdk("SHA-1", "secret".getBytes(StandardCharsets.UTF_8)), stage2 = jdk("SHA-1", stage1);
    byte[] token = jdk("SHA-1", salt, stage2);
    for (int i = 0; i < token.length; i++) token[i] ^= stage1[i];
    String stored = new PasswordEncryptor(null).encrypt("secret");
    assertEquals("SHA1SHA1:*" + new BigInteger(1, stage2).toString(16), stored);
    assertTrue(new PasswordEncryptor(token, salt, stored, null).verify());
    String wrapped = new PasswordEncryptor(key).encrypt("secret");
    assertTrue(wrapped.startsWith("aes256pk:"));
    assertTrue(new PasswordEncryptor(token, salt, wrapped, key).verify());
    token[0] ^= 1;
    assertFalse(new PasswordEncryptor(token, salt, stored, null).verify());
  }
}
