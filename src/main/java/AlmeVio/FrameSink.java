package AlmeVio;

/**
 * Receives the frames a framing layer takes off a transport, and its errors.
 */
interface FrameSink {
	void deliver(byte[] frame, String sessionId, String connectionId);

	void reportError(int code, String message);
}
