package AlmeVio;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An OData call a script answers: its named inputs ("_input" holds the request's parameters),
 * the rows it makes, and the response body.
 */
class ODataRequest {
	/** A named set of parameters; setting null removes one. */
	static class ParamSet {
		private final Hashtable<String, String> params = new Hashtable<String, String>();

		public String getParam(String name) {
			return params.get(name);
		}

		public void setParam(String name, String value) {
			if (value == null) {
				params.remove(name);
			} else {
				params.put(name, value);
			}
		}
	}

	/** What goes back to the caller. */
	static class Response {
		public String body;
	}

	public final Response response = new Response();
	private final Hashtable<String, ParamSet> inputs = new Hashtable<String, ParamSet>();
	private final Vector<DatabaseObject> rows = new Vector<DatabaseObject>();

	public ParamSet getInput(String name) {
		if (!inputs.containsKey(name)) {
			inputs.put(name, new ParamSet());
		}
		return inputs.get(name);
	}

	public ParamSet getParams() {
		return getInput("_input");
	}

	public ResultRow createRow() {
		DatabaseObject row = new DatabaseObject();
		rows.add(row);
		return row;
	}

	public Vector<DatabaseObject> getRows() {
		return rows;
	}
}
