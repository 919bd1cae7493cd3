/*
 * Receives parse events for structured data: element begin and end, text, attributes, numbers,
 * nulls and binary values; every event except onBegin carries a data position.
 */
package AlmeVio;

public interface ProtocolListener extends EventListener2 {
	public void onBegin(String name, boolean startOfRecord, long parentSize, String namespace);

	public void onEnd(int datapos);

	public void onText(int datapos, String text);

	public void onAttribute(int datapos, String name, String value);

	public void onNumeric(int datapos, long longValue, long doubleValue, int flags);

	public void onNull(int datapos);

	public void onBinary(int datapos, long id, int typecode, byte[] data);
}
