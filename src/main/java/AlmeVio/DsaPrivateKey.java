package AlmeVio;

import java.math.BigInteger;

/**
 * Represents DSA private key data.
 */
class DsaPrivateKey extends AsymmetricKey {
  /**
   * Creates a private key instance from the given encoded data and
   * password.
   *
   * @param data     the key binary data to load.
   * @param password the password to set on the key.
   * @throws ErrorMessages If the data cannot be decoded.
   */
  DsaPrivateKey(byte[] data, String password) {
    // Every failure, including a wrong ASN.1 layout, ends up reported as an incorrect password
    // with code 280.
    try {
      Asn1Reader reader = new Asn1Reader(data);
      Asn1Reader keyReader = reader;
      try {
        reader.readHeader();
        data = reader.readContents();
      } catch (Exception e) {
        throw new ErrorMessages(280,
          "Error decoding key: password was incorrect.");
      }

      // A constructed tag (bit 0x10) means the parameters are wrapped one level deeper; the first
      // element is skipped and the inner sequence is read.
      if ((reader.readTag() & 0x10) == 16) {
        Asn1Reader nested = new Asn1Reader(data);
        nested.skip();
        keyReader = new Asn1Reader(nested.readContents());
        data = keyReader.readContents();
      }

      // p, q and g must be INTEGERs (tag bit 2), read in this order from the same reader.
      if ((keyReader.readTag() & 2) != 2) {
        throw new ErrorMessages(280,
          "Unknown ASN.1 format for DSA key.");
      }
      p = new BigInteger(1, data);
      q = new BigInteger(1, keyReader.readContents());
      g = new BigInteger(1, keyReader.readContents());

      // read y from the outer reader
      data = reader.readContents();

      // handle BIT STRING case (skip unused bits)
      if ((reader.readTag() & 3) == 3) {
        // skip unused-bits byte
        byte unused = data[0];
        reader = new Asn1Reader(ArrayUtil.copyRange(data, 1, data.length - 1));
        data = reader.readContents();
      }
      if ((reader.readTag() & 2) != 2) {
        throw new ErrorMessages(280,
          "Unknown ASN.1 format for DSA key.");
      }
      // The signum argument 1 makes the bytes read as positive even when the top bit is set.
      y = new BigInteger(1, data);
    } catch (Exception exception) {
      // failed to read key, so assume incorrect password
      throw new ErrorMessages(280,
        "Error decoding key: password was incorrect.");
    }
    // The password is set only after every key value has decoded.
    setPassword(password);
  }
}
