/*
 * Decodes a DSA key from ASN.1 bytes into p, q and g, the private x and, when present, the public
 * y, then stores the password. After the version, the parameters come either inline or from a
 * nested sequence, and the key value may sit inside an octet string; any failure while decoding is
 * reported as error 280.
 */
package AlmeVio;

import java.math.BigInteger;

class DsaKeyDecoder extends AsymmetricKey {
  DsaKeyDecoder(byte[] data, String password) {
    try {
      Asn1Reader asn = new Asn1Reader(data);
      Asn1Reader params = asn;

      try {
        asn.readHeader();
        asn.skipVersion();
      } catch (Exception ex3) {
        throw new CodedException(280, "Error decoding key: password was incorrect.");
      }

      byte[] p = asn.readBytes();
      int tag = asn.readTag();
      // Bit 0x10, which the SEQUENCE tag carries, means the first element wraps a leading integer
      // that is skipped and then the p, q, g sequence, so a separate reader supplies the
      // parameters.
      if ((tag & 0x10) == 16) {
        // parameters are wrapped in a nested sequence
        Asn1Reader wrapper = new Asn1Reader(p);
        wrapper.skipInteger();
        params = new Asn1Reader(wrapper.readBytes());
        p = params.readBytes();
      }

      tag = params.readTag();
      if ((tag & 2) != 2)
        throw new CodedException(280, "Unknown ASN.1 format for DSA key.");

      this.p = new BigInteger(1, p);
      q = new BigInteger(1, params.readBytes());
      g = new BigInteger(1, params.readBytes());

      byte[] tmp = asn.readBytes();
      tag = asn.readTag();
      if ((tag & 4) == 4) {
        asn = new Asn1Reader(tmp);
        tmp = asn.readBytes();
      }

      tag = asn.readTag();
      if ((tag & 2) != 2)
        throw new CodedException(280, "Unknown ASN.1 format for DSA key.");

      // If another element follows, the integer just read is y and the next one is x; otherwise
      // that integer is x.
      if (asn.hasNext()) {
        y = new BigInteger(1, tmp);

        tmp = asn.readBytes();
        tag = asn.readTag();
        if ((tag & 2) != 2)
          throw new CodedException(280, "Unknown ASN.1 format for DSA key.");
      }

      x = new BigInteger(1, tmp);
    } catch (Exception ex2) {
      throw new CodedException(280, "Error decoding key: password was incorrect.");
    }

    setPassword(password);
  }
}
