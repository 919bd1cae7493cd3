package AlmeVio;

/**
 * A statement to run: its SQL text and the tree it parses into. getInfo() and getRef() give the
 * same item and its statement under the names the result builders use.
 */
public class QueryItem {
    private final SelectStatement statement;
    private final int kind;

    public QueryItem(SelectStatement statement, int kind) {
        this.statement = statement;
        this.kind = kind;
    }

    public SelectStatement getStatement() {
        return statement;
    }

    public QueryItem getInfo() {
        return this;
    }

    /**
     * The parsed statement, whose table is the one the query reads; null when it did not parse.
     */
    public Logger getRef() {
        return statement.getTarget();
    }

    public String getSql() {
        return statement.getText();
    }
}
