/*
 * Declares one abstract callback, handle, through which subclasses receive a byte array.
 */
package AlmeVio;

public abstract class ByteHandler
{
	public abstract void handle(byte[] ba);
}
