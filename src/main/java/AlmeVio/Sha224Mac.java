/*
 * Configures HashMac with the "SHA224" algorithm; the no-argument constructor supplies a null key.
 */
package AlmeVio;

public class Sha224Mac extends HashMac {
    public Sha224Mac() throws CryptoException {
        this((byte[])null);
    }

    public Sha224Mac(byte[] key) throws CryptoException {
        super("SHA224", key);
    }
}
