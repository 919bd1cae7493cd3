package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM messages of an authenticator (MS-NLMP): the negotiate message, and the authenticate
 * message answering the server's challenge with NTLMv2 or NTLMv1 responses, anonymous ones, or
 * those of the credentials it was given.
 */
public class NtlmSettings {

  private static final int NEGOTIATE_UNICODE = 0x00000001;
  private static final int NEGOTIATE_ANONYMOUS = 0x00000800;
  private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

  private boolean ntlmv2;
  private boolean anonymous;
  private boolean noLmResponse;
  private boolean hasCredentials;
  private Credentials credentials;
  private String workstation = "";

  public NtlmSettings(boolean ntlmv2) {
    this.ntlmv2 = ntlmv2;
  }

  public boolean isNtlmv2() { return ntlmv2; }
  public void setNtlmv2(boolean ntlmv2) { this.ntlmv2 = ntlmv2; }
  public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }
  public boolean isNoLmResponse() { return noLmResponse; }
  public void setNoLmResponse(boolean noLmResponse) { this.noLmResponse = noLmResponse; }
  public Credentials getCredentials() { return credentials; }
  public void setCredentials(Credentials credentials) { this.credentials = credentials; }
  public void setHasCredentials(boolean hasCredentials) { this.hasCredentials = hasCredentials; }
  public String getWorkstation() { return workstation; }
  public void setWorkstation(String workstation) { this.workstation = workstation == null ? "" : workstation; }

  /**
   * The next NTLM message: with the negotiate flags (an Integer) the negotiate message, with the
   * server's challenge message (bytes) the authenticate message. The credentials, when it has
   * them, take the place of user, domain and password.
   */
  public byte[] generateToken(String mechanism, String user, String domain, String password, String host, Object flagsOrChallenge, Object unused) {
    if (!"NTLM".equalsIgnoreCase(mechanism)) {
      throw new DecodeException(105, "Unsupported mechanism: " + mechanism + ".");
    }
    if (hasCredentials && credentials != null) {
      user = credentials.getUser();
      domain = credentials.getDomain();
      password = credentials.getPassword();
    }
    if (flagsOrChallenge instanceof Integer) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.writeBytes(SIGNATURE);
      writeInt(out, 1);
      writeInt(out, (Integer) flagsOrChallenge | (anonymous ? NEGOTIATE_ANONYMOUS : 0));
      for (int i = 0; i < 2; i++) {
        writeBuffer(out, 0, 32);
      }
      return out.toByteArray();
    }
    return authenticate((byte[]) flagsOrChallenge, nz(user), nz(domain), nz(password), nz(host).length() > 0 ? host : workstation);
  }

  private byte[] authenticate(byte[] challenge, String user, String domain, String password, String host) {
    if (challenge.length < 32 || !Arrays.equals(SIGNATURE, Arrays.copyOf(challenge, 8)) || readInt(challenge, 8) != 2) {
      throw new DecodeException(106, "The challenge is not an NTLM challenge message.");
    }
    int flags = readInt(challenge, 20);
    byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
    byte[] targetInfo = challenge.length >= 48 ? Arrays.copyOfRange(challenge, readInt(challenge, 44), readInt(challenge, 44) + (readInt(challenge, 40) & 0xffff)) : new byte[0];
    byte[] lm;
    byte[] nt;
    if (anonymous && user.length() == 0 && password.length() == 0) {
      lm = new byte[1];
      nt = new byte[0];
      flags |= NEGOTIATE_ANONYMOUS;
    } else if (ntlmv2) {
      byte[] key = hmac(md4(utf16(password)), utf16(user.toUpperCase() + domain));
      byte[] clientChallenge = new byte[8];
      new SecureRandom().nextBytes(clientChallenge);
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      writeInt(blob, 0x0101);
      writeInt(blob, 0);
      long time = (System.currentTimeMillis() + 11644473600000L) * 10000;
      writeInt(blob, (int) time);
      writeInt(blob, (int) (time >>> 32));
      blob.writeBytes(clientChallenge);
      writeInt(blob, 0);
      blob.writeBytes(targetInfo);
      writeInt(blob, 0);
      nt = concat(hmac(key, concat(serverChallenge, blob.toByteArray())), blob.toByteArray());
      lm = concat(hmac(key, concat(serverChallenge, clientChallenge)), clientChallenge);
    } else {
      nt = desl(md4(utf16(password)), serverChallenge);
      lm = noLmResponse ? nt : desl(lmHash(password), serverChallenge);
    }
    boolean unicode = (flags & NEGOTIATE_UNICODE) != 0;
    byte[][] fields = {lm, nt, text(domain, unicode), text(user, unicode), text(host, unicode), new byte[0]};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(SIGNATURE);
    writeInt(out, 3);
    int offset = 64;
    for (byte[] field : fields) {
      writeBuffer(out, field.length, offset);
      offset += field.length;
    }
    writeInt(out, flags);
    for (byte[] field : fields) {
      out.writeBytes(field);
    }
    return out.toByteArray();
  }

  private static String nz(String text) {
    return text == null ? "" : text;
  }

  private static byte[] utf16(String text) {
    return text.getBytes(StandardCharsets.UTF_16LE);
  }

  private static byte[] text(String text, boolean unicode) {
    return unicode ? utf16(text) : text.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    for (int i = 0; i < 4; i++) {
      out.write(value >>> (8 * i));
    }
  }

  /** A security buffer: length, allocated length (both 16 bits) and offset. */
  private static void writeBuffer(ByteArrayOutputStream out, int length, int offset) {
    writeInt(out, length | length << 16);
    writeInt(out, offset);
  }

  private static int readInt(byte[] data, int pos) {
    return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
  }

  private static byte[] hmac(byte[] key, byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(key, "HmacMD5"));
      return mac.doFinal(data);
    } catch (java.security.GeneralSecurityException e) {
      throw new DecodeException(e);
    }
  }

  /** The LM hash: "KGS!@#$%" enciphered with the two halves of the upper-case password. */
  private static byte[] lmHash(String password) {
    byte[] key = Arrays.copyOf(password.toUpperCase().getBytes(StandardCharsets.US_ASCII), 14);
    byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
    return concat(des(Arrays.copyOfRange(key, 0, 7), magic), des(Arrays.copyOfRange(key, 7, 14), magic));
  }

  /** DESL: the data enciphered with the three 7-byte parts of the 16-byte key padded to 21. */
  private static byte[] desl(byte[] key, byte[] data) {
    byte[] k = Arrays.copyOf(key, 21);
    return concat(concat(des(Arrays.copyOfRange(k, 0, 7), data), des(Arrays.copyOfRange(k, 7, 14), data)), des(Arrays.copyOfRange(k, 14, 21), data));
  }

  /** One DES block, its 56-bit key spread over 8 bytes. */
  private static byte[] des(byte[] key7, byte[] data) {
    byte[] key = new byte[8];
    for (int i = 0; i < 8; i++) {
      int bits = i == 0 ? key7[0] & 0xff : (key7[i - 1] & 0xff) << 8 | (i < 7 ? key7[i] & 0xff : 0);
      key[i] = (byte) ((bits >>> (i + 1)) << 1);
    }
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
      return cipher.doFinal(data);
    } catch (java.security.GeneralSecurityException e) {
      throw new DecodeException(e);
    }
  }

  /** MD4 (RFC 1320), the hash of the NT password. */
  private static byte[] md4(byte[] input) {
    int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    int n = (input.length + 8) / 64 * 64 + 64;
    byte[] m = Arrays.copyOf(input, n);
    m[input.length] = (byte) 0x80;
    for (int i = 0; i < 8; i++) {
      m[n - 8 + i] = (byte) (((long) input.length * 8) >>> (8 * i));
    }
    int[][] order = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15},
        {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15}};
    int[][] shifts = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};
    int[] x = new int[16];
    for (int off = 0; off < n; off += 64) {
      for (int i = 0; i < 16; i++) {
        x[i] = readInt(m, off + 4 * i);
      }
      int a = h[0], b = h[1], c = h[2], d = h[3];
      for (int round = 0; round < 3; round++) {
        for (int i = 0; i < 16; i++) {
          int f = round == 0 ? (b & c) | (~b & d) : round == 1 ? ((b & c) | (b & d) | (c & d)) + 0x5a827999 : (b ^ c ^ d) + 0x6ed9eba1;
          int t = Integer.rotateLeft(a + f + x[order[round][i]], shifts[round][i % 4]);
          a = d;
          d = c;
          c = b;
          b = t;
        }
      }
      h[0] += a;
      h[1] += b;
      h[2] += c;
      h[3] += d;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int v : h) {
      writeInt(out, v);
    }
    return out.toByteArray();
  }
}
