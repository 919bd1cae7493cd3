/*
 * Base for SSH session channels that own one controlling channel and react only to events on that
 * channel. Incoming channel data and stderr extended data are first copied raw to optional stdout
 * and stderr streams. They are then optionally passed through a ChannelFilter and handed to the
 * subclass's onStdout or onStderr. Channel requests record the exit status and exit signal, and
 * property requests read or set the command EOL, terminal size and terminal modes. reset runs at
 * construction and on onReset, returning settings to their defaults and closing any held streams.
 */
package AlmeVio;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for SSH channel classes.
 */
abstract class AbstractSshChannel extends BaseChannel
{

	protected static String NULL_STRING = "\0";
	protected static byte[] nulBytes = ByteUtil.toBytes(NULL_STRING);
	protected String commandEOL = "\n";
	protected String output = "";
	protected String stdinFilePath = "";

	protected Channel channel = null; // controlling SSH channel
	/**
	 * Encoded mode list: each entry is an opcode byte followed by an int, and a zero byte ends the
	 * list. The default holds only the terminator, so getTerminalModes returns an empty string.
	 */
	protected byte[] terminalModes = new byte[] { 0 };
	protected int exitStatus = 0;
	protected String exitSignal = "";
	protected boolean closed = false;
	protected InputStream stdinStream = null;
	protected OutputStream stdoutStream = null;
	protected OutputStream stderrStream = null;
	protected int terminalWidth = 80;
	protected int terminalHeight = 24;
	protected boolean terminalUsePixel = false; // chars
	protected boolean disconnectOnChannelClose = true;

	protected ChannelFilter filter = null;

	public AbstractSshChannel(Object sessionObj, Object connObj) {
		super(sessionObj, connObj);
		reset();
	}

	/**
	 * Restores every setting to its default and closes any stdin, stdout or stderr stream,
	 * ignoring close errors. It runs from the constructor, and from onReset before the base class
	 * reset.
	 */
	private void reset() {
		commandEOL = "\n";
		output = "";
		channel = null; // controlling SSH channel
		terminalModes = new byte[] { 0 };
		exitStatus = 0;
		exitSignal = "";
		closed = false;
		terminalWidth = 80;
		terminalHeight = 24;
		terminalUsePixel = false; // chars
		disconnectOnChannelClose = true;
		filter = null;

		if (stdinStream != null) {
			try {
				stdinStream.close();
			} catch (IOException ex) {
				// ignore close error.
			}
			stdinStream = null;
		}

		if (stdoutStream != null) {
			try {
				stdoutStream.close();
			} catch (IOException ex) {
				// ignore close error.
			}
			stdoutStream = null;
		}

		if (stderrStream != null) {
			try {
				stderrStream.close();
			} catch (IOException ex) {
				// ignore close error.
			}
			stderrStream = null;
		}
	}

	/**
	 * Gets the accumulated output.
	 * 
	 * @return Text output
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * Writes text to session.
	 * 
	 * @param text
	 *            Text
	 */
	public void send(String text) {
		sendText(text);
	}

	/**
	 * Write text to session.
	 * 
	 * @param text
	 *            Text
	 */
	public abstract void sendText(String text);

	/**
	 *Determines whether has filter is <b>true</b>.
	 *@return	true/false
	 */
	public boolean hasFilter() {
		return (this.filter != null);
	}

	/**
	 * Enables/disables filtering.
	 * 
	 * @param enabled
	 *            Enable channel filter
	 */
	public void setFilterEnabled(boolean enabled) {
		// Enabling installs a new ChannelFilter in place of any previous one; disabling passes
		// data to onStdout and onStderr unfiltered.
		filter = enabled ? new ChannelFilter() : null;
	}

	/**
	 * Gets EOL (end of line) character(s).
	 * 
	 * @return EOL
	 */
	public String getCommandEOL() {
		return this.commandEOL;
	}

	/**
	 * Sets the EOL (end of line) character(s).
	 * 
	 * @param value
	 *            Default is LF
	 */
	public void setCommandEOL(String value) {
		// A null value is stored as an empty string, so getCommandEOL never returns null.
		this.commandEOL = value != null ? value : "";
	}

	/**
	 * Gets encoded POSIX terminal modes.
	 * 
	 * @return String-encoded modes
	 */
	public String getTerminalModes() {
		// Walks the encoded modes until the zero opcode and prints each entry as opcode=value,
		// joined by commas.
		StringBuffer sb = new StringBuffer();
		ByteBuf enc = new ByteBuf(terminalModes);
		int n;
		for (;;) {
			byte op = enc.readByte();
			if (op == 0)
				break;
			if (sb.length() > 0)
				sb.append(",");
			n = enc.readInt();
			sb.append(op + "=" + n);
		}
		return sb.toString();
	}

	/**
	 * Sets POSIX terminal modes.
	 * 
	 * @param value
	 *            String-encoded modes
	 */
	public void setTerminalModes(String value) {
		// Example: "3=127,53=1" writes the bytes for 3, 127, 53 and 1, then the zero terminator,
		// and getTerminalModes turns those bytes back into "3=127,53=1".
		String[] modes = ByteUtil.split(value, ",", true);
		ByteBuf enc = new ByteBuf();
		byte op;
		for (int i = 0; i < modes.length; i++) {
			String[] fields = ByteUtil.split(modes[i], "=", true);
			// The cast keeps only the low 8 bits of the opcode, so values above 127 come back
			// negative from getTerminalModes. An opcode of 0 ends parsing, and any later entries
			// are dropped.
			op = (byte) Integer.parseInt(fields[0]);
			if (op == 0)
				break;
			enc.writeByte(op);
			enc.writeInt(Integer.parseInt(fields[1]));
		}
		// The zero terminator is appended even for an empty list, because getTerminalModes stops
		// on it.
		enc.writeByteValue(0);
		terminalModes = enc.toArray();
	}

	/**
	 * Gets exit signal.
	 * 
	 * @return Name of exit signal
	 */
	public String getExitSignal() {
		return exitSignal;
	}

	/**
	 * Writes data to SSH shell session.
	 * 
	 * @param data
	 *            Data
	 */
	public void writeInput(byte[] data) {
		// Without a channel, the data is held as stdinStream instead of being written, and a later
		// call replaces it.
		if (channel != null)
			channel.write(data, 0, data.length);
		else
			stdinStream = new ByteArrayInputStream(data);
	}

	protected void sendStdInFile(String sourcePath) {
		if (channel == null || channel.isOpen()) {
			this.stdinFilePath = sourcePath;
			return;
		}
		FileInputStream fis = null;
		boolean isError = false;
		try {
			fis = new FileInputStream(sourcePath);
			int n;
			long nsent = 0;
			// Copies the file in 16 KB chunks and logs the running total. After each write, a
			// recorded lastError stops the copy early and skips the finish message.
			byte[] buf = new byte[16384];
			log("[StdInFile] Start sending \"" + sourcePath + "\".");
			while ((n = fis.read(buf, 0, buf.length)) > 0) {
				channel.write(buf, 0, n);
				nsent += n;
				log("[StdInFile] " + nsent + " bytes sent for \""
						+ sourcePath + "\".");
				if (this.lastError != null) {
					log("[StdInFile] " + lastError.getMessage());
					isError = true;
					break;
				}
			}
			if (!isError)
				log("[StdInFile] Finish sending \"" + sourcePath
						+ "\".");
		} catch (IOException ex) {
			throw new DecodeException(305, "An I/O exception has occurred: "
					+ DecodeException.describe(ex));
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					// ignore close error
				}
				fis = null;
			}
			// The stored path is cleared whether the send finished, stopped on an error or threw.
			stdinFilePath = "";
		}
	}

	@Override
	public void onReset() {
		reset();
		super.onReset();
	}

	@Override
	public void write(byte[] data) {
		writeData(data, 0, data.length);
	}

	public void writeData(byte[] data, int offset, int length) {
		// Without a channel the data is silently dropped; write sends whole arrays through here.
		if (channel != null)
			channel.write(data, offset, length);
	}

	@Override
	public void open() throws DecodeException {
		openChannel();
	}

	@Override
	protected String handleProperty(PropertyRequest request) {
		if (request.matches("CommandEOL")) {
			if (request.isRead())
				return getCommandEOL();
			else
				setCommandEOL(request.getValue());
		} else if (request.matches("TerminalModes")) {
			if (request.isRead())
				return getTerminalModes();
			else
				setTerminalModes(request.getValue());
		} else if (request.matches("EncodedTerminalModes")) {
			if (request.isRead())
				return ByteUtil.toEncodedString(terminalModes);
			else
				terminalModes = ByteUtil.toBytes(request.getValue());
		} else if (request.matches("TerminalWidth")) {
			if (request.isRead())
				return "" + terminalWidth;
			else
				terminalWidth = request.getIntValue();
		} else if (request.matches("TerminalHeight")) {
			if (request.isRead())
				return "" + terminalHeight;
			else
				terminalHeight = request.getIntValue();
		} else if (request.matches("TerminalUsePixel")) {
			if (request.isRead())
				return "" + terminalUsePixel;
			else
				terminalUsePixel = request.getBooleanValue();
		} else if (request.matches("StdInFile") && !request.isRead()) {
			sendStdInFile(request.getValue());
		} else if (request.matches("DisconnectOnChannelClose")) {
			if (request.isRead())
				return "" + disconnectOnChannelClose;
			else
				disconnectOnChannelClose = request.getBooleanValue();
		} else {
			return super.handleProperty(request);
		}
		return "";
	}

	void clearState() {
		output = "";
		closed = false;
		clearBuffers();
	}

	public abstract void onStderr(byte[] data);

	public abstract void onStdout(byte[] data);

	@Override
	protected void onChannelClose(Channel channel) {
		if (channel == this.channel) {
			closed = true;
			// Only the controlling channel counts here. Its number is removed from the channel
			// table, and closeChannel runs when disconnectOnChannelClose is set.
			channels.remove(channelNumber);
			if (disconnectOnChannelClose)
				closeChannel();
		}
	}

	@Override
	protected void onChannelData(Channel channel, ByteBuf request) {
		if (channel == this.channel) {
			byte[] data = request.readBytes();
			// The stdout stream gets the raw bytes before filtering. A write failure reports error
			// 304 and drops the stream, so later data is not retried on it, while onStdout still
			// receives the data.
			if (this.stdoutStream != null) {
				try {
					stdoutStream.write(data, 0, data.length);
				} catch (IOException ex) {
					reportError(304,
							"Could not write to StdOutStream: "
									+ DecodeException.describe(ex));
					stdoutStream = null;
				}
			}
			if (filter != null)
				data = filter.apply(data);
			onStdout(data);
		}
	}

	@Override
	protected void onExtendedData(Channel channel, ByteBuf request) {
		if (channel == this.channel) {
			int sct = request.readInt();
			// Type code 1 is the SSH stderr data type. Any other type is reported as error 304,
			// and its payload is left unread.
			if (sct == 1) { // if stderr
				byte[] data = request.readBytes();
				if (this.stderrStream != null) {
					try {
						stderrStream.write(data, 0, data.length);
					} catch (IOException ex) {
						reportError(304,
								"Could not write to StdErrStream: "
										+ DecodeException.describe(ex));
						stderrStream = null;
					}
				}
				if (filter != null)
					data = filter.apply(data);
				onStderr(data);
			} else {
				reportError(304, "Unexpected channel extended data type: "
						+ sct + ".");
			}
		}
	}

	@Override
	protected void onChannelRequest(Channel channel, String requestName,
			ByteBuf request, boolean[] wantReply) {
		if (channel == this.channel) {
			if (requestName.equals("exit-status")) {
				exitStatus = request.readInt();
			} else if (requestName.equals("exit-signal")) {
				// The signal name is the first field (RFC 4254 6.10); the core-dumped flag, error
				// message and language tag after it are not kept.
				exitSignal = request.readString("UTF8");
			} else {
				if (isKeepAliveEnabled() && requestName.equals("keepalive@openssh.com")) {
					wantReply[0] = false;
					return;
				}
			}
		}
		wantReply[0] = true;
	}
}
