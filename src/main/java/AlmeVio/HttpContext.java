package AlmeVio;

import com.sun.net.httpserver.HttpExchange;

/**
 * The HTTP exchange this thread is serving: the request with its headers, and the headers of
 * the answer. A server sets it while a script runs for a request.
 */
class HttpContext {
	private static final ThreadLocal<HttpContext> CURRENT = new ThreadLocal<HttpContext>();
	private final HttpExchange exchange;

	public HttpContext(HttpExchange exchange) {
		this.exchange = exchange;
	}

	/** The thread's exchange, or null outside a request. */
	public static HttpContext current() {
		return CURRENT.get();
	}

	public static void setCurrent(HttpContext context) {
		CURRENT.set(context);
	}

	public HttpServerRequest getRequest() {
		return new HttpServerRequest(exchange);
	}

	public HeaderList incoming() {
		return new HeaderList(exchange.getRequestHeaders());
	}

	public HeaderList outgoing() {
		return new HeaderList(exchange.getResponseHeaders());
	}
}
