package AlmeVio;

/**
 * The connection a script answers an HTTP request on, with the content type its answer will have.
 */
class HttpConnection {
	/** The answer's settings. */
	static class Request {
		public String contentType;
	}

	public final Request request = new Request();
}
