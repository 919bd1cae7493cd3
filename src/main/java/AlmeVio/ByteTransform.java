/*
 * Base type for transforms that take a byte array and an int argument and return bytes.
 */
package AlmeVio;

public abstract class ByteTransform
{
	protected ByteTransform()
	{
	}

	public abstract byte[] transform(byte data[], int i)
	throws CryptoException2;
}
