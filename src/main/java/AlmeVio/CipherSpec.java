/*
 * Sets up a cipher description with keys of 128 to 256 bits in 8-bit steps and one 128-bit block
 * size. It makes encrypt and decrypt operations from key, IV and its fixed mode and padding
 * values, and fills keys with random bytes.
 */
package AlmeVio;

public class CipherSpec extends CipherSpecBase
{
	public CipherSpec()
	{
		keySizes = (new SizeRange[]
									{
				new SizeRange(128, 256, 8)
									});

		blockSizes = (new SizeRange[]
										{
				new SizeRange(128, 128, 0)
										});
		blockSize = 128;
		decryptKeySize = 128;
		keySize = 256;
		mode = 1;
		padding = 1;
	}


	@Override
	public CipherOperation newEncryptor(byte key[], byte iv[])
	throws CryptoException2
	{
		return new EncryptOperation(key, iv, mode, padding);
	}


	@Override
	public CipherOperation newDecryptor(byte key[], byte iv[])
	throws CryptoException2
	{
		return new DecryptOperation(key, iv, mode, padding);
	}


	@Override
	public void initEncryptKey()
	throws CryptoException2
	{
		// keySize 256 gives 32 random bytes.
		setKey(RandomBytes.generate(keySize / 8));
	}


	@Override
	public void initDecryptKey()
	throws CryptoException2
	{
		// decryptKeySize 128 gives 16 random bytes, half the encrypt key length.
		setDecryptKey(RandomBytes.generate(decryptKeySize / 8));
	}


	@Override
	public void setKey(byte key[])
	throws CryptoException2
	{
		super.setKey(key);
	}
}
