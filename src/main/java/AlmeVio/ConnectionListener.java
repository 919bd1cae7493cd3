/*
 * A callback contract through which an implementer receives connection events. Each kind of event,
 * from raw frames and pings to single header name-value pairs, status messages and errors, has its
 * own method, and none of them return a value.
 */
package AlmeVio;

/**
 * Listener for connection events.
 */

public interface ConnectionListener {
	public void onFrame(int type, long streamId, int flags, byte[] payload);
	/**
	 * Stream ids arrive here and in onHeader as int, but as long in onFrame, onPing and onRequest.
	 */
	public void onReset(int streamId);
	public void onWarning(String message);
	public void onData(byte[] data, String compressionMethod, 
			String type, String host, boolean[] stats);
	public void onPing(int length, long flags, long streamId, int type);
	public void onHeader(int streamId, String name, String value);
	public void onMessage(int status, String message);
	public void onError(int error);
	public void onRequest(String method, boolean https, long streamId, String url);
}
