package AlmeVio;

/**
 * A packet: a 1-byte type, a 4-byte payload length, then the payload.
 */
class PacketBase {
	private int packetType;
	private byte[] payload = EmptyArrays.EMPTY_BYTES;

	public void setPacketType(int packetType) {
		this.packetType = packetType;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] toBytes() {
		ByteBuf buf = new ByteBuf();
		buf.writeByteValue(packetType);
		buf.writeInt(payload.length);
		buf.writeBytes(payload);
		return buf.toByteArray();
	}

	public void fromBytes(byte[] packet) {
		ByteBuf buf = new ByteBuf(packet);
		packetType = buf.readByte() & 0xff;
		payload = buf.readBytes();
	}
}
