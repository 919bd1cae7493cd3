/*
 * Encodes text inside an inner sequence followed by the byte data, all within an outer sequence
 * built on a scratch writer and then copied to the caller's writer.
 */
package AlmeVio;

class BinaryStringValue extends BaseValue {
  
  String text;
  byte[] data;
  
  
  public BinaryStringValue() {
    typeCode = 0x30;
  }
  
  @Override
  public void encode(ByteWriter writer) throws DecodeException {
    ByteWriter wr = new ByteWriter();
    wr.startSequence();
    wr.startSequence();
    wr.writeString(text);
    wr.endSequence();
    wr.writeBytes(data, 3);
    wr.endSequence();
    writer.write(wr.toByteArray());
  }
  
}
