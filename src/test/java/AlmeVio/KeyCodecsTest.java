package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

/** The DER codecs and key decoders on keys the JDK makes and on the stand-in's certificate. */
class KeyCodecsTest {
  static KeyPair pair(String algorithm, int size) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
    g.initialize(size);
    return g.generateKeyPair();
  }

  static PublicKeyInfo spki(byte[] encoded) {
    PublicKeyInfo info = new PublicKeyInfo();
    assertEquals(encoded.length, info.decode(encoded, 0));
    assertTrue(info.complete);
    return info;
  }

  /** SEQUENCE { INTEGER 0, SEQUENCE { OID PBES2, params }, OCTET STRING data } with the JDK's PBES2. */
  static byte[] encryptedKey(byte[] pkcs8, String password) throws Exception {
    String name = "PBEWithHmacSHA256AndAES_256";
    Cipher c = Cipher.getInstance(name);
    c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(name).generateSecret(new PBEKeySpec(password.toCharArray())),
        new PBEParameterSpec(new byte[16], 1000, new IvParameterSpec(new byte[16])));
    byte[] data = c.doFinal(pkcs8);
    DerOutputStream alg = new DerOutputStream();
    alg.write(DerOutputStream.element(6, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 5, 13}));
    alg.write(c.getParameters().getEncoded());
    alg.wrap(0x30);
    DerOutputStream out = new DerOutputStream();
    out.write(DerOutputStream.element(2, new byte[] {0}));
    out.write(alg.toByteArray());
    out.write(DerOutputStream.element(4, data));
    out.wrap(0x30);
    return out.toByteArray();
  }

  @Test
  void publicAndPrivateKeysOfTheJdk() throws Exception {
    KeyPair rsa = pair("RSA", 1024);
    byte[] encoded = rsa.getPublic().getEncoded();
    PublicKeyInfo info = spki(encoded);
    assertEquals(((RSAPublicKey) rsa.getPublic()).getModulus(), ((RsaPublicKey) info.publicKey).modulus);
    DerOutputStream out = new DerOutputStream();
    info.encode(out);
    assertArrayEquals(encoded, out.toBytes());

    KeyPair dsa = pair("DSA", 2048);
    DSAPublicKey dsaPublic = (DSAPublicKey) dsa.getPublic();
    assertEquals(dsaPublic.getY(), ((DsaPublicKey) spki(dsaPublic.getEncoded()).publicKey).y);
    DsaPrivateKey fromPublic = new DsaPrivateKey(dsaPublic.getEncoded(), null);
    assertEquals(dsaPublic.getY(), fromPublic.y);
    assertEquals(dsaPublic.getParams().getP(), fromPublic.p);
    DsaKeyDecoder fromPrivate = new DsaKeyDecoder(dsa.getPrivate().getEncoded(), "pw");
    assertEquals(((DSAPrivateKey) dsa.getPrivate()).getX(), fromPrivate.x);
    assertEquals(dsaPublic.getParams().getG(), fromPrivate.g);

    PasswordKeyDecoder opened = new PasswordKeyDecoder(encryptedKey(dsa.getPrivate().getEncoded(), "secret"), "secret");
    assertArrayEquals(dsa.getPrivate().getEncoded(), opened.keyData);

    KeyPair ec = pair("EC", 256);
    ECPublicKey ecPublic = (ECPublicKey) ec.getPublic();
    assertEquals(0, EcKeyData.getCurveIndex(ecPublic.getParams()));
    byte[] point = EcKeyData.encodePoint(ecPublic.getW().getAffineX().toByteArray(), ecPublic.getW().getAffineY().toByteArray(), 0);
    byte[] bits = ((DerSequence) spki(ecPublic.getEncoded()).publicKey).content;
    assertArrayEquals(point, bits);
    EcKeyData key = new EcKeyData() {};
    key.params = EcKeyData.getParameterSpec("nistp256");
    key.publicPoint = EcKeyData.decodePoint(point, "nistp256");
    key.privateValue = ((ECPrivateKey) ec.getPrivate()).getS();
    key.validate(null);
    assertEquals(ecPublic.getW(), ((ECPublicKey) key.publicKey).getW());
    assertEquals(key.privateValue, ((ECPrivateKey) key.privateKey).getS());
  }

  @Test
  void certificateParts() throws Exception {
    X509Certificate cert;
    try (FileInputStream in = new FileInputStream("stubs/crmstub/standin-cert.pem")) {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    byte[] tbs = cert.getTBSCertificate();
    PacketParser parser = new PacketParser();
    assertEquals(tbs.length, parser.decode(tbs, 0));
    assertTrue(parser.complete && parser.headerBlock.present);
    assertEquals(cert.getSerialNumber(), new java.math.BigInteger(parser.nameBlock.content));
    byte[] subject = cert.getSubjectX500Principal().getEncoded();
    assertArrayEquals(subject, DerOutputStream.element(0x30, parser.checksumBlock.content));
    PublicKeyInfo info = spki(DerOutputStream.element(0x30, parser.trailerBlock.content));
    assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RsaPublicKey) info.publicKey).modulus);

    // The subject's first RDN: a SET OF one AttributeTypeAndValue (type, value).
    byte[] rdn = Arrays.copyOfRange(subject, Asn1Reader.headerLength(subject, 0), subject.length);
    AttributeSetCodec set = new AttributeSetCodec();
    assertEquals(rdn.length, set.decode(rdn, 0));
    assertEquals(1, set.elements.size());
    OutputBuffer again = new OutputBuffer();
    set.encode(again);
    assertArrayEquals(rdn, again.toByteArray());
    byte[] atv = set.elements.get(0).content;
    DualPartCodec pair = new DualPartCodec();
    assertEquals(atv.length, pair.decode(atv, 0));
    assertEquals("2.5.4.3", pair.first.oid);
    assertEquals("127.0.0.1", new String(pair.second.content, "UTF-8"));
  }
}
