package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Wrong keys, truncated DER and exhausted counters end in the code's own exceptions. */
class CryptoErrorsTest {
  @Test
  void wrongKeysAndBrokenInputAreRefused() throws Exception {
    KeyPair dsa = KeyCodecsTest.pair("DSA", 2048);
    byte[] privateKey = dsa.getPrivate().getEncoded(), publicKey = dsa.getPublic().getEncoded();
    assertEquals(280, assertThrows(CodedException.class,
        () -> new DsaKeyDecoder(Arrays.copyOf(privateKey, privateKey.length - 5), null)).getCode());
    assertEquals(280, assertThrows(ErrorMessages.class,
        () -> new DsaPrivateKey(Arrays.copyOf(publicKey, publicKey.length - 5), null)).getCode());
    byte[] sealed = KeyCodecsTest.encryptedKey(new byte[64], "secret");
    assertEquals(280, assertThrows(CodedException.class, () -> new PasswordKeyDecoder(sealed, "wrong")).getCode());
    byte[] x25519 = KeyCodecsTest.pair("X25519", 255).getPublic().getEncoded();
    assertEquals(225, assertThrows(DecodeException.class, () -> new PublicKeyInfo().decode(x25519, 0)).getCode());
    assertEquals(280, assertThrows(CodedException.class, () -> EcKeyData.decodePoint(new byte[65], "brainpool")).getCode());

    assertThrows(CryptoException.class, () -> new CipherSpec().setKey(new byte[5]));
    SalsaStreamCipher last = new SalsaStreamCipher(new byte[32], new byte[12], 1, 1, 0xffffffffL);
    assertThrows(CryptoException2.class, () -> last.transform(new byte[1], 0, 1));
    FipsConfig.fipsEnabled = true;
    try {
      assertThrows(DecodeException.class, () -> TlsPrf.prfSsl3(new byte[48], new byte[32], 48));
    } finally {
      FipsConfig.fipsEnabled = false;
    }
  }
}
