package AlmeVio;

import java.util.Arrays;

/**
 * An HTTP/2 frame (RFC 7540 section 4.1): a 9-byte header (24-bit payload length, type, flags,
 * 31-bit stream id) and the payload.
 */
class Frame {
	private int type;
	private int flags;
	private int streamId;
	private byte[] payload = EmptyArrays.EMPTY_BYTES;

	public void setType(int type) {
		this.type = type;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public int getLength() {
		return payload.length;
	}

	public byte[] encode() {
		ByteBuf buf = new ByteBuf();
		buf.writeBytes(new byte[] {(byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length});
		buf.writeByteValue(type);
		buf.writeByteValue(flags);
		buf.writeInt(streamId & 0x7fffffff);
		buf.writeBytes(payload);
		return buf.toByteArray();
	}

	public void decode(byte[] data) {
		if (data.length < 9) {
			throw new DecodeException(1, "PROTOCOL_ERROR: A frame is shorter than its 9-byte header.");
		}
		int length = (data[0] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[2] & 0xff);
		if (data.length < 9 + length) {
			throw new DecodeException(6, "FRAME_SIZE_ERROR: A frame holds fewer bytes than its length.");
		}
		type = data[3] & 0xff;
		flags = data[4] & 0xff;
		streamId = new ByteBuf(Arrays.copyOfRange(data, 5, 9)).readInt() & 0x7fffffff;
		payload = Arrays.copyOfRange(data, 9, 9 + length);
	}
}
