/*
 * Declares the callbacks a producer uses to report column and record details, name/value pairs,
 * text, binary values and blocks, progress, status and closing. An implementer must supply every
 * method, and isClosed lets a producer check whether the sink still accepts events before sending
 * more.
 */
package AlmeVio;

/**
 * Receives callback events
 */
public interface EventSink {
	public void onColumnInfo(String source, String buffer, String
							 dest, int start, String end, String themeBounds);

	public void onStatus(int pageCount);

	public void onMessage(int blockOffset, String response);

	public void onRowFlags(int value, int blockPointers,
						   boolean[] isBinary);

	public void onPair(String attrName, String attrValue);

	public void onTriple(int row, String table, String column);

	public void onProgress(int file, long res, long length,
						   int rows);

	public void onRecordInfo(String source, String dir,
							 String location, String table, int columns, String r,
							 String bytesToRead, long numBlocksRead, String elementName, boolean
							 includesOuterTag);

	public void onBinaryValue(byte[] data, String infoFields,
							  String dir, String value, boolean[] isBinary);

	public void onText(String content);

	public void onClose(int status);

	public void onBlock(int successCount, long offset,
						int length, byte[] value);

	/**
	 * Whether the sink was closed; a closed sink takes no more events.
	 */
	public boolean isClosed();
}
