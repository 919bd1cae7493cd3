package AlmeVio;

/**
 * An open SSH channel that data is written to.
 */
interface Channel
{
	boolean isOpen();

	void write(byte[] data, int offset, int length);
}
