package AlmeVio;

/**
 * A connection that frames are sent on; its answers go to its TransportListener.
 */
interface Transport {
	void send(byte[] data);

	/**
	 * Ends the connection; force drops it without a clean shutdown, and quiet raises no events.
	 */
	void close(boolean force, boolean quiet);

	String getSessionId();

	String getConnectionId();
}
