/*
 * Stores an int type tag with a byte payload, serialised as type, payload length, then payload
 * bytes.
 */
package AlmeVio;

class TypedBlock {
  public int type = 0;
  public byte[] data = EmptyArrays.EMPTY_BYTES;

  TypedBlock(ByteBuf buffer) {
    type = buffer.readInt();
    data = buffer.readBytes(buffer.readInt());
  }

  public TypedBlock() {
    type = 0;
  }

  public TypedBlock(int type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  public byte[] toBytes() {
    DataWriter writer = new DataWriter();
    writer.writeInt(type);
    // Null data is written as length 0 with no payload bytes.
    int dp = data == null ? 0 : data.length;
    writer.writeInt(dp);
    if (dp > 0) writer.writeBytes(data);
    return writer.toByteArray();
  }
}
