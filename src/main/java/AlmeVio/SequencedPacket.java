/*
 * A packet carrying one int sequence number as its payload. toBytes writes the number, marks the
 * packet as type 3 and lets the base class serialize it. fromBytes lets the base class parse
 * first, then reads the number back from the payload.
 */
package AlmeVio;

class SequencedPacket extends PacketBase {
	private int sequence = 0;

	public SequencedPacket() {
	}

	public void setSequence(int value) {
		sequence = value;
	}

	public int getSequence() {
		return sequence;
	}

	@Override
	public byte[] toBytes() {
		DataBuffer stream = new DataBuffer();
		stream.writeInt(this.sequence);
		// Type and payload must be set before super.toBytes runs, since the base class serializes
		// them.
		setPacketType(3);
		setPayload(stream.toByteArray());
		return super.toBytes();
	}

	@Override
	public void fromBytes(byte[] packet) {
		super.fromBytes(packet);
		sequence = new DataBuffer(getPayload()).readInt();
	}
}
