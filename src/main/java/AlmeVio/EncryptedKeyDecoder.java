package AlmeVio;

import java.security.AlgorithmParameters;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A private key kept under a password (PKCS #5 PBES2, as the JDK reads it): parseCipherSpec takes
 * the scheme's parameters, cipherSpecFromName a JDK password-based cipher name, and decrypt opens
 * the key bytes (a PKCS #8 PrivateKeyInfo) into keyData.
 */
abstract class EncryptedKeyDecoder {
  protected Object cipherSpec;
  protected byte[] keyData;

  protected AlgorithmParameters parseCipherSpec(byte[] params) {
    try {
      AlgorithmParameters spec = AlgorithmParameters.getInstance("PBES2");
      spec.init(DerOutputStream.element(0x30, params));
      return spec;
    } catch (Exception e) {
      throw new CodedException(280, "Error decoding key: unsupported cipher.");
    }
  }

  protected String cipherSpecFromName(String name) {
    return name;
  }

  protected void decrypt(byte[] cipherText, String passPhrase, String cipherInfo) {
    try {
      Cipher cipher = Cipher.getInstance(cipherInfo);
      PBEKeySpec key = new PBEKeySpec(passPhrase.toCharArray());
      cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(cipherInfo).generateSecret(key), (AlgorithmParameters) cipherSpec);
      keyData = cipher.doFinal(cipherText);
    } catch (Exception e) {
      throw new CodedException(280, "Error decoding key: password was incorrect.");
    }
  }
}
