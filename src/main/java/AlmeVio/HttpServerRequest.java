package AlmeVio;

import com.sun.net.httpserver.HttpExchange;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A request a server is answering, read the way scripts see it: the path below the served
 * context (path info), the query and its parameters, the body, and CGI-style server variables.
 */
class HttpServerRequest {
	private final HttpExchange exchange;

	HttpServerRequest(HttpExchange exchange) {
		this.exchange = exchange;
	}

	public String getPath() {
		return exchange.getRequestURI().getRawPath();
	}

	public String getPathInfo() {
		return getPath().substring(exchange.getHttpContext().getPath().replaceAll("/$", "").length());
	}

	public String getQueryString() {
		return exchange.getRequestURI().getRawQuery();
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** HTTPS ("on" or "off") and HTTP_HOST; any other name gives "". */
	public String getServerVariable(String name) {
		if (name.equals("HTTPS")) {
			return exchange instanceof com.sun.net.httpserver.HttpsExchange ? "on" : "off";
		}
		String host = getHeader("Host");
		return name.equals("HTTP_HOST") && host != null ? host : "";
	}

	public String[] getParamNames() {
		Vector<String> names = new Vector<String>();
		for (String[] pair : params()) {
			if (!names.contains(pair[0])) {
				names.add(pair[0]);
			}
		}
		return names.toArray(new String[0]);
	}

	public String[] getParamValues(String name) {
		Vector<String> values = new Vector<String>();
		for (String[] pair : params()) {
			if (pair[0].equals(name) && pair[1] != null) {
				values.add(pair[1]);
			}
		}
		return values.toArray(new String[0]);
	}

	public InputStream getInputStream() {
		return exchange.getRequestBody();
	}

	/** The charset the Content-Type names, or null. */
	public String getCharset() {
		String type = getHeader("Content-Type");
		int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		return at < 0 ? null : type.substring(at + 8).replaceAll("[;\\s\"].*", "");
	}

	/** The query's name and value pairs, decoded; a name without '=' has a null value. */
	private Vector<String[]> params() {
		Vector<String[]> pairs = new Vector<String[]>();
		String query = getQueryString();
		for (String part : query == null ? new String[0] : query.split("&")) {
			if (part.length() > 0) {
				int eq = part.indexOf('=');
				pairs.add(new String[] {URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? null : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8)});
			}
		}
		return pairs;
	}
}
