package AlmeVio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

/**
 * The encryption codec a DataHolder keeps its values in: AES-256 in CBC mode with PKCS#7 padding,
 * its key the SHA-256 digest of the text (the password) in the charset, its IV the raw bytes.
 * flush encrypts the bytes into the buffer bytes, or decrypts them when the flag is set; translate
 * does the same on text, the cipher text in base64, or in hex when the second flag is set.
 * Progress goes to the listener.
 */
class CipherCodec {
  /* raised while the owner sets the defaults: setting the bytes then does not auto flush */
  boolean initializing;
  private final SqlComponent listener;
  private boolean autoFlush;
  private String text = "";
  private byte[] bytes = new byte[0];
  private byte[] rawBytes = new byte[0];
  private byte[] bufferBytes = new byte[0];
  private String label = "";
  private String subject = "";
  private boolean flag;
  private boolean flagB;
  private OutputStream out;

  /**
   * A codec that reports to the listener; the parent it belongs to is not kept.
   */
  public CipherCodec(SqlComponent listener, Object parent) {
    this.listener = listener;
  }

  public String getCharset() {
    return "UTF-8";
  }

  /**
   * With auto flush, setting the bytes or reading them from a stream flushes at once.
   */
  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
    if (autoFlush && !initializing) {
      flush();
    }
  }

  public byte[] getRawBytes() {
    return rawBytes;
  }

  public void setRawBytes(byte[] rawBytes) {
    this.rawBytes = rawBytes;
  }

  public byte[] getBufferBytes() {
    return bufferBytes;
  }

  public void setBufferBytes(byte[] bufferBytes) {
    this.bufferBytes = bufferBytes;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public boolean isFlag() {
    return flag;
  }

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  public boolean isFlagB() {
    return flagB;
  }

  public void setFlagB(boolean flagB) {
    this.flagB = flagB;
  }

  /**
   * The key: the SHA-256 digest of the text in the charset.
   */
  public byte[] getKey() {
    try {
      return MessageDigest.getInstance("SHA-256").digest(PlatformUtils.getBytes(text, getCharset()));
    } catch (Exception e) {
      throw new DecodeException(e);
    }
  }

  public byte[] encrypt(byte[] plain) {
    return run(plain, true);
  }

  public byte[] decrypt(byte[] data) {
    return run(data, false);
  }

  private byte[] run(byte[] data, boolean encrypting) {
    try {
      return AesEncryptor.run(getKey(), rawBytes, data, encrypting);
    } catch (Exception e) {
      throw new DecodeException(e);
    }
  }

  /**
   * The text encrypted, or with the flag set the cipher text decrypted.
   */
  public String translate(String from) {
    if (flag) {
      byte[] data = flagB ? HexFormat.of().parseHex(from) : Base64.getDecoder().decode(from);
      return new String(decrypt(data), java.nio.charset.Charset.forName(getCharset()));
    }
    byte[] data = encrypt(PlatformUtils.getBytes(from, getCharset()));
    return flagB ? PlatformUtils.toHex(data) : Base64.getEncoder().encodeToString(data);
  }

  /**
   * Encrypts the bytes, or decrypts them when the flag is set, into the buffer bytes and writes
   * those to the stream writeTo gave, if any.
   */
  public void flush() {
    bufferBytes = flag ? decrypt(bytes) : encrypt(bytes);
    try {
      if (out != null) {
        out.write(bufferBytes);
        out.flush();
      }
    } catch (IOException e) {
      throw new DecodeException(e);
    }
    listener.onProgress(bytes.length, 100);
  }

  /**
   * Drops the data: the bytes and the buffer bytes.
   */
  public void clear() {
    bytes = new byte[0];
    bufferBytes = new byte[0];
  }

  /**
   * Puts every value back as a new codec has it and forgets the stream.
   */
  public void reset() {
    clear();
    text = label = subject = "";
    rawBytes = new byte[0];
    flag = flagB = autoFlush = false;
    out = null;
  }

  /**
   * Takes the whole stream in as the bytes.
   */
  public void readFrom(InputStream in) {
    try {
      setBytes(in.readAllBytes());
    } catch (IOException e) {
      throw new DecodeException(e);
    }
  }

  public void writeTo(OutputStream out) {
    this.out = out;
  }

  /**
   * Closes the stream writeTo gave and forgets it.
   */
  public void closeStream() {
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
      throw new DecodeException(e);
    }
    out = null;
  }
}
