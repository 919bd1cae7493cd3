package AlmeVio;

/** A ByteBuf that frames are built in; append is write. */
class ByteBuilder extends ByteBuf {
	public void appendByte(byte value) { writeByte(value); }

	public void appendBytes(byte[] bytes) { writeBytes(bytes); }
}
