package AlmeVio;

/**
 * Stores arbitrary binary data.
 * 
 *
 */
interface BinarySink {

	/**
	 * Adds the specified number of bytes to this BinarySink.
	 * 
	 * @param data
	 *            The byte array in which the data to be stored.
	 * @param offset
	 *            The offset from which to get the bytes to add to this
	 *            BinarySink.
	 * @param numBytes
	 *            The number of bytes to add to this BinarySink.
	 */
	public abstract void write(final byte[] data, final int offset,
			final int numBytes);

	/**
	 * Returns the content that has been added to this BinarySink as a byte
	 * array.
	 * 
	 * @return The content of this BinarySink as a byte array.
	 */
	public abstract byte[] toByteArray();

	/**
	 * Returns the size of this BinarySink.
	 * 
	 * @return The size of this BinarySink.
	 */
	public abstract long size();

}
