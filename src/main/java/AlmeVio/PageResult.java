package AlmeVio;

import java.util.List;

/**
 * One page at a time of a script's rows: the rows of the current page, the schema rows that came
 * before them, and the token of the next page.
 */
public interface PageResult {
    List<DatabaseObject> getRows() throws Exception;

    List<DatabaseObject> getSchemaRows() throws Exception;

    ResultSchema getSchema() throws Exception;

    boolean hasMore() throws Exception;

    String nextPageToken() throws Exception;

    /**
     * Drops the current page, so the next getRows reads the next one.
     */
    void reset() throws Exception;

    Exception getLastError();

    /**
     * Sets the token of the next page (a query locator, a "jobId|locator", a page number).
     */
    void setQueryId(String queryId);
}
