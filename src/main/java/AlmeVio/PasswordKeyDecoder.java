/*
 * Parses an ASN.1 encoded encrypted key, finds the cipher it names, and decrypts the enclosed data
 * with the pass phrase through the inherited decrypt.
 */
package AlmeVio;

class PasswordKeyDecoder extends EncryptedKeyDecoder {
    public PasswordKeyDecoder(byte[] key, String passPhrase) {

        Asn1Reader der = new Asn1Reader(key);

        String cipherInfo = null;
        try {
            der.readSequenceStart();
            der.readByte();
        } catch (Exception e) {
            throw new CodedException(280, "Error decoding key: password was incorrect.");
        }

        byte[] dataBlock = der.readBytes();
        int tag = der.lastTag();
        // Only a constructed block carries the cipher information and the encrypted data.
        if ((tag & 0x10) != 16) {
            return;
        }
        Asn1Reader subblock = new Asn1Reader(dataBlock);
        subblock.readString();

        tag = subblock.peekTag();
        // The cipher can be given in two ways. A nested structure is turned into a cipher spec and
        // then into its identifier text; otherwise a name string is read and mapped to a spec.
        if ((tag & 0x10) == 16) {

            byte[] cipherInfoSeq = subblock.readBytes();
            cipherSpec = parseCipherSpec(cipherInfoSeq);
            cipherInfo = Encoding.toText(CipherOids.oidOf(cipherSpec));
        } else {
            cipherInfo = subblock.readString();
            cipherSpec = cipherSpecFromName(cipherInfo);
        }

        byte[] cipherText = der.readBytes();
        decrypt(cipherText, passPhrase, cipherInfo);

    }
}
