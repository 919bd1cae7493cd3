/*
 * Decodes a DER public key info SEQUENCE (tag 0x30). It holds an algorithm identifier, then a bit
 * string whose bytes become a key object chosen by the algorithm OID. Encoding writes only
 * algorithmId and publicKeyBits.
 */
package AlmeVio;

/**
 *	PKCS public key info.
 */
class PublicKeyInfo
	extends DerObject
{
	AlgorithmIdentifier algorithmId = new AlgorithmIdentifier();
	DerSequence publicKeyBits = new DerSequence();
	DerObject publicKey = null;

	public PublicKeyInfo()
	{
		super();
		tag = 0x30;
	}

	@Override
	public void encode(DerOutputStream os)
		throws DecodeException
	{
		DerOutputStream inner = new DerOutputStream();
		algorithmId.encode(inner);
		publicKeyBits.encode(inner);
		inner.writeTag(tag);
		os.write(inner.toBytes());
	}

	@Override
	protected int decodeContent(byte[] buf, int pos)
	{
		int n;
		n = algorithmId.decode(buf, pos);
		// If either part is absent, the position is returned early, without building a key or
		// calling finish.
		if (!algorithmId.present)
			return n;
		n = publicKeyBits.decode(buf, n);
		if (!publicKeyBits.present)
			return n;
		byte[] temp = publicKeyBits.content;
		// The first content byte is the bit string's unused-bit count and must be 0; it is
		// stripped before the key is parsed.
		if (temp[0] != 0)
			throw new DecodeException(225,
				"Unrecognized public key format.");
		temp = new byte[publicKeyBits.content.length - 1];
		System.arraycopy(
			publicKeyBits.content, 1, temp, 0, temp.length);
		// RSA and DSA keys are fully decoded. EC, Ed25519 and Ed448 keys stay wrapped as raw bytes
		// in a DerSequence, and any other OID throws error 225.
		if (algorithmId.algorithm.oid.equals("1.2.840.113549.1.1.1"))
		{
			publicKey = new RsaPublicKey();
			publicKey.decode(temp, 0);
		}
		else if (algorithmId.algorithm.oid.equals("1.2.840.10040.4.1"))
		{
			publicKey = new DsaPublicKey();
			publicKey.decode(temp, 0);
		}
		else if (algorithmId.algorithm.oid.equals("1.2.840.10045.2.1"))
		{
			publicKey = new DerSequence(temp);
		}
		else if ((algorithmId.algorithm.oid.equals("1.3.101.112")) ||
			(algorithmId.algorithm.oid.equals("1.3.101.113")))
		{
			publicKey = new DerSequence(temp);
		}
		else
			throw new DecodeException(225,
				"Unrecognized public key format (algorithm: " +
				algorithmId.algorithm.oid + ").");
		return finish(buf, n);
	}
}
