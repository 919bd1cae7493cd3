package AlmeVio;

import java.util.Vector;

/**
 * An HTTP/2 connection as its frames see it: the headers (HeaderFields) of the request being sent
 * and the session that keeps the header tables.
 */
class Http2Connection {
	public Vector headers = new Vector();
	private final Http2Session session;

	public Http2Connection(Http2Session session) {
		this.session = session;
	}

	public Http2Session getSession() {
		return session;
	}
}
