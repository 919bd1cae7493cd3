/*
 * Exposes HTTP headers as a store, reading names and values from the incoming headers of the HTTP
 * context current at construction and writing values to its outgoing headers.
 */
package AlmeVio;

import java.util.Vector;

/**
 * Store that exposes the headers of the current HTTP context.
 */
class HttpHeaderStore extends AbstractStore {
	public static final String HEADERS_NAME = "_httpheaders";
	private HttpConnection connection = null;
	private HttpContext headers = null;
	public String filter = "*";

	/**
	 * Creates a new Instance of HttpHeaderStore
	 */
	public HttpHeaderStore(HttpConnection connection) {
		this.connection = connection;
		name = HEADERS_NAME;
		// Captured once here; if it is null, reads return null or an empty list and setValue only
		// affects the content type.
		headers = HttpContext.current();
	}
	
	public ResultRow createChild(String filter, boolean watch) {
		HttpHeaderStore hhs = new HttpHeaderStore(connection);
		hhs.filter = filter;
		return hhs;
	}

	@Override
	public String getValue(String name, boolean retrieveHidden) {
		return headers != null ? headers.incoming().get(name) : null;
	}
	
	@Override
	public Vector getNames(String basename, boolean retrieveHidden) {
		if (basename == null) {
			basename = "*";
		}
		Vector names = new Vector();
		if (headers != null) {
			String[] allnames = headers.incoming().getNames();
			for (int x = 0; x < allnames.length; x++) {
				String name = allnames[x];
				// A name must match both the requested pattern and this store's filter to be
				// listed.
				if (WildcardMatcher.matches(name, basename) && WildcardMatcher.matches(name, this.filter)) {
					names.add(name);
				}
			}
		}
		return names;
	}
	
	@Override
	public void setValue(String name, String value) {
	    // Content-Type in any letter case also sets the request's content type, even when no
	    // header context exists.
	    if (name.toLowerCase().equals("content-type")) {
	        connection.request.contentType = value;
	    }
		if (headers != null) {
			headers.outgoing().set(name, value);
		}
	}
}
