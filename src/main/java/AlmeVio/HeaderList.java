package AlmeVio;

import com.sun.net.httpserver.Headers;

/**
 * The headers of a request or an answer by name, in any case; a name's first value counts.
 */
class HeaderList {
	private final Headers headers;

	HeaderList(Headers headers) {
		this.headers = headers;
	}

	public String get(String name) {
		return headers.getFirst(name);
	}

	public String[] getNames() {
		return headers.keySet().toArray(new String[0]);
	}

	public void set(String name, String value) {
		headers.set(name, value);
	}
}
