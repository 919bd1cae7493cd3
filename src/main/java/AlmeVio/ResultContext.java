package AlmeVio;

/**
 * A statement as the code that runs it sees it: its source, whose object is the statement's
 * condition tree (SalesforceConnector.isArchived looks there for IsDeleted and IsArchived tests).
 */
public interface ResultContext {
    /**
     * True for a query, whose next page the caller asks for by the rows@next token a response
     * handler writes into each row.
     */
    default boolean isQueryMode() {
        return false;
    }

    Source getSource();

    /**
     * The part of a statement that holds its conditions.
     */
    interface Source {
        Object getObject();
    }
}
