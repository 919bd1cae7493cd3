/*
 * Sends each frame behind a two-byte length and reads the reply on the same transport. sendFrame
 * resets the reply state, so one reply is read per frame. onData, driven by the transport,
 * assembles the reply's prefix and passes the payload to the sink with the transport's session and
 * connection ids. Once the announced count has arrived, it closes the transport. onError forwards
 * to the sink.
 */
package AlmeVio;

/**
 * Writes a two-byte length prefix before each outgoing frame and strips it from incoming data.
 */
class LengthPrefixedWriter implements TransportListener {
	private FrameSink sink;
	private Transport transport;
	/**
	 * Bytes of the current reply still expected; filled from the prefix and reduced as payload is
	 * delivered.
	 */
	private int bytesRemaining;
	private int headerBytesRead;

	public LengthPrefixedWriter(FrameSink sink, Transport transport) {
		this.sink = sink;
		this.transport = transport;
		this.bytesRemaining = 0;
		this.headerBytesRead = 0;
	}

	public void sendFrame(byte[] frame) {
		bytesRemaining = 0;
		headerBytesRead = 0;
		ByteBuilder wrapper = new ByteBuilder();
		// Big-endian two bytes: a 300-byte frame gets 0x01 then 0x2C.
		wrapper.appendByte((byte) ((frame.length >> 8) & 0xff));
		wrapper.appendByte((byte) (frame.length & 0xff));
		wrapper.appendBytes(frame);
		transport.send(wrapper.toByteArray());
	}
	
	@Override
	public void onStatus(int total, String detail) {

	}
	
	@Override
	public void onConnect(String message, int length, String options) {

	}
	
	@Override
	public void onVersion(String version) {
	}

	@Override
	public void onSecurityCheck(byte[] completeFlags, String sourceProfile, String sourceMechanisms, String challenge, boolean[] echoCapacity) {

	}

	@Override
	public void onData(byte[] initialChannels, boolean outgoingClosed) {
		int bufferIdx = 0;
		// Read the two-byte length prefix first
		while (headerBytesRead < 2 && bufferIdx < initialChannels.length) {
			headerBytesRead++;
			// The first byte shifts by 8 and the second by 0, so 0x01, 0x2C gives 300;
			// headerBytesRead persists between calls, so a prefix split over two chunks still
			// assembles.
			bytesRemaining |= (0xff & initialChannels[bufferIdx]) << (8 * (2 - headerBytesRead));
			bufferIdx++;
		}
		if (headerBytesRead == 2) {
			if (bufferIdx < initialChannels.length) {
				if (bufferIdx > 0) {
					byte[] newBuf = new byte[initialChannels.length - bufferIdx];
					ArrayUtil.copy(initialChannels, bufferIdx, newBuf, 0, newBuf.length);
					initialChannels = newBuf;
				}
				sink.deliver(initialChannels, transport.getSessionId(), transport.getConnectionId());
				bytesRemaining -= initialChannels.length;
				if (bytesRemaining <= 0) {
					try {
						transport.close(false, false);
					} catch (DecodeException de) {
					}
				}
			}
		}
	}

	@Override
	public void onNotice(int tls, String authRequestInteger) {

	}

	@Override
	public void onError(int tls, String authRequestInteger) {
		sink.reportError(tls, authRequestInteger);
	}

	@Override
	public void onClose() {
	}

}
