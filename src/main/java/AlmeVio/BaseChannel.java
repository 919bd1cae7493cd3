package AlmeVio;

import java.util.Hashtable;

/**
 * Base of the channel components of an SSH session: a channel is registered under its number
 * while open, keeps a log and the last error it reported, and answers its properties
 * (ChannelNumber, KeepAlive) by name.
 */
abstract class BaseChannel
{
	/** The open channels by number. */
	protected static final Hashtable<Object, BaseChannel> channels = new Hashtable<Object, BaseChannel>();
	private static int lastNumber;

	protected final Object session;
	protected final Object connection;
	protected Object channelNumber;
	protected Exception lastError;
	private boolean keepAlive = true;
	private final StringBuffer log = new StringBuffer();

	public BaseChannel(Object session, Object connection) {
		this.session = session;
		this.connection = connection;
	}

	public abstract void write(byte[] data);

	public void open() throws DecodeException {
		openChannel();
	}

	/**
	 * Takes the next channel number and registers the channel under it.
	 */
	protected synchronized void openChannel() {
		if (channelNumber != null) {
			throw new DecodeException(104, "The channel is already open.");
		}
		synchronized (channels) {
			channelNumber = Integer.valueOf(lastNumber++);
			channels.put(channelNumber, this);
		}
	}

	protected void closeChannel() {
		if (channelNumber != null) {
			channels.remove(channelNumber);
			channelNumber = null;
		}
	}

	public boolean isKeepAliveEnabled() {
		return keepAlive;
	}

	protected String handleProperty(PropertyRequest request) {
		if (request.matches("ChannelNumber") && request.isRead()) {
			return channelNumber == null ? "" : channelNumber.toString();
		} else if (request.matches("KeepAlive")) {
			if (request.isRead())
				return "" + keepAlive;
			keepAlive = request.getBooleanValue();
			return "";
		}
		throw new DecodeException(201, "Unknown property: " + request.getName() + ".");
	}

	protected void log(String line) {
		log.append(line).append('\n');
	}

	public String getLog() {
		return log.toString();
	}

	protected void reportError(int code, String message) {
		lastError = new DecodeException(code, message);
		log("[Error " + code + "] " + message);
	}

	protected void clearBuffers() {
		log.setLength(0);
		lastError = null;
	}

	public void onReset() {
		clearBuffers();
		keepAlive = true;
	}

	protected void onChannelClose(Channel channel) {
	}

	protected void onChannelData(Channel channel, ByteBuf request) {
	}

	protected void onExtendedData(Channel channel, ByteBuf request) {
	}

	protected void onChannelRequest(Channel channel, String requestName, ByteBuf request, boolean[] wantReply) {
		wantReply[0] = true;
	}
}
