package AlmeVio;

/**
 * The state an HTTP/2 session keeps for header compression: one HPACK table for each direction,
 * the table size the peer set, and the request's Connection header (whose headers are never
 * indexed).
 */
class Http2Session {
	private final HeaderTable encoderTable = new HeaderTable();
	private final HeaderTable decoderTable = new HeaderTable();
	private int headerTableSize = 4096;
	private String connectionHeader = "";
	private final StringBuilder log = new StringBuilder();

	public HeaderTable getEncoderTable() {
		return encoderTable;
	}

	public HeaderTable getDecoderTable() {
		return decoderTable;
	}

	public int getHeaderTableSize() {
		return headerTableSize;
	}

	public void setHeaderTableSize(int headerTableSize) {
		this.headerTableSize = headerTableSize;
	}

	public String getConnectionHeader() {
		return connectionHeader;
	}

	public void setConnectionHeader(String connectionHeader) {
		this.connectionHeader = connectionHeader;
	}

	/** Adds a line to the session's log: the level, then the message. */
	public void log(String message, String level) {
		log.append(level).append(": ").append(message).append('\n');
	}

	public String getLog() {
		return log.toString();
	}
}
