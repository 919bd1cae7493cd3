package AlmeVio;

import java.util.Vector;

/**
 * A statement prepared on a DataConnection: the query and the values bound to its ? and @name
 * markers, in order.
 */
public class PreparedQuery {
    private final QueryItem query;
    private final Vector<Object> parameters = new Vector<Object>();

    public PreparedQuery(QueryItem query) {
        this.query = query;
    }

    public QueryItem getQuery() {
        return query;
    }

    public SelectStatement getStatement() {
        return query.getStatement();
    }

    /**
     * Binds the value of the marker at a position (from 1).
     */
    public void setParameter(int position, Object value) {
        if (parameters.size() < position) {
            parameters.setSize(position);
        }
        parameters.set(position - 1, value);
    }

    public Vector<Object> getParameters() {
        return parameters;
    }

    public void clearParameters() {
        parameters.clear();
    }
}
