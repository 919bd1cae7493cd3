package AlmeVio;

import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over the JDK's Cipher, fed with update and closed with finish; getOutput hands over what has
 * come out so far. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB; padding 3 is PKCS#7, any other none. A new
 * key, IV or direction takes effect at the next update after a finish.
 */
class SymmetricCipher {
  private static final String[] MODES = {"CBC", "CBC", "ECB", "OFB", "CFB"};
  private int mode = 1;
  private int padding = 3;
  private byte[] key;
  private byte[] iv;
  private boolean encrypting = true;
  private Cipher cipher = null;
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  public void setEncrypting(boolean encrypting) {
    this.encrypting = encrypting;
  }

  public void update(byte[] data) throws Exception {
    if (cipher == null) {
      cipher = Cipher.getInstance("AES/" + MODES[mode] + "/" + (padding == 3 ? "PKCS5Padding" : "NoPadding"));
      SecretKeySpec spec = new SecretKeySpec(key, "AES");
      int direction = encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      if (mode == 2)
        cipher.init(direction, spec);
      else
        cipher.init(direction, spec, new IvParameterSpec(iv));
    }
    output.write(cipher.update(data));
  }

  public void finish() throws Exception {
    if (cipher == null)
      update(new byte[0]);
    output.write(cipher.doFinal());
    cipher = null;
  }

  public byte[] getOutput() {
    byte[] data = output.toByteArray();
    output.reset();
    return data;
  }
}
