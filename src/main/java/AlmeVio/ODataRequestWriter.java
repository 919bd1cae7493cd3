/*
 * Turns an incoming HTTP request into a new result row of OData fields. These are the path and
 * query, an optional wsdl marker, the posted body keyed by content type, a rebuilt request link,
 * and every query parameter starting with $ or @.
 */
package AlmeVio;

import java.io.IOException;
import java.io.InputStream;

class ODataRequestWriter {
	
	private static String ATOM_CONTENT_TYPE = "application/atom+xml";
	
	private static String JSON_CONTENT_TYPE = "application/json";
	
	/**
	 * Copies the request path, query, post data, link and $/@ parameters into a new row of the context.
	 */
	public ResultRow buildRequestData(ODataRequest context, HttpServerRequest parser, boolean detectWsdl) throws ApiException {
		String pathInfo = parser.getPathInfo();
		String query = parser.getQueryString();
		ResultRow row = context.createRow();

		// With detection on and @wsdl present, the parameter is cleared from the _input input, the
		// row is flagged and the response body is emptied.
		if (detectWsdl && context.getParams().getParam("@wsdl") != null) {
			context.getInput("_input").setParam("@wsdl", (String)null);
			row.set("odata:wsdl", "true");
			context.response.body = "";
		}

		row.set("odata:path", pathInfo);
		row.set("odata:query", query);

		HttpContext ctx = RequestHolder.current();
		if (ctx != null && ctx.getRequest() != null) {
			String ct = ctx.getRequest().getHeader("Content-Type");
			try {
				if (ct != null) {
					// Atom bodies go under both odata:postdata and atom:postdata and JSON bodies
					// only under json:postdata; blank bodies and other content types add nothing.
					if (ct.contains(ATOM_CONTENT_TYPE)) {
						String body = readBody(ctx.getRequest());
						if (!KeyUtils.isBlank(body)) {
							row.add("odata:postdata", body);
							row.add("atom:postdata", body);
						}
					} else if (ct.contains(JSON_CONTENT_TYPE)) {
						String body = readBody(ctx.getRequest());
						if (!KeyUtils.isBlank(body)) {
							row.add("json:postdata", body);
						}
					}
				}

				String scheme = "http";
				if (ctx.getRequest().getServerVariable("HTTPS").toLowerCase().equals("on"))
					scheme = "https";
				String link = scheme + "://" + ctx.getRequest().getServerVariable("HTTP_HOST") + ctx.getRequest().getPath();
				String qs = ctx.getRequest().getQueryString();
				if (!KeyUtils.isBlank(qs))
					link = link + "?" + qs;
				row.add("odata:link", link);
			} catch (IOException e) {}
		}

		String[] names = parser.getParamNames();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (KeyUtils.isBlank(name))
				continue;
			if (name.charAt(0) != '$' && name.charAt(0) != '@')
				continue;

			String[] values = parser.getParamValues(name);
			// The leading $ or @ becomes odata:, and repeated values go under the name plus #, so
			// $orderby=a&$orderby=b gives odata:orderby=a and odata:orderby#=b; a parameter
			// without values gets an empty string.
			name = "odata:" + name.substring(1);
			if (values.length == 0) {
				row.addValue(name, "");
			} else {
				for (int j = 0; j < values.length; j++) {
					if (j == 0)
						row.addValue(name, values[j]);
					else
						row.addValue(name + "#", values[j]);
				}
			}
		}

		return null;
	}
	
	private String readBody(HttpServerRequest parser) throws IOException {
        InputStream in = parser.getInputStream();
        TextBuffer buf = new TextBuffer();
        byte[] buffer = new byte[65536];
        int n = -1;
        while ((n = in.read(buffer)) >= 0)
        		buf.append(buffer, 0, n);
        // The collected bytes are decoded with the request's charset, or utf-8 when it gives none.
        String charset = parser.getCharset();
        if (charset == null)
        		charset = "utf-8";
        buf.setCharset(charset);
        return buf.toString();
    }
}
