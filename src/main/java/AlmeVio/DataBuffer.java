package AlmeVio;

/** A ByteBuf under the name packets use. */
class DataBuffer extends ByteBuf {
	public DataBuffer() {}

	public DataBuffer(byte[] bytes) { super(bytes); }
}
