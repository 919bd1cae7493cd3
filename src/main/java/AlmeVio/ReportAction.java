package AlmeVio;

/**
 * Receives each row that an operation run on behalf of another one commits.
 */
public interface ReportAction {
    void report(DatabaseObject row) throws ApiException;
}
