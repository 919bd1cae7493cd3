package AlmeVio;

/** A ByteBuf bytes are collected in. */
class ByteSink extends ByteBuf {
	public void write(byte value) { writeByte(value); }

	public byte[] getBytes() { return toByteArray(); }
}
