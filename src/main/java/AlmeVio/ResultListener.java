package AlmeVio;

/**
 * Receives each row that an operation run through InputRecord.execute commits.
 */
public interface ResultListener extends ReportAction {
    void addResponse(OutputRow response) throws ApiException;

    /**
     * A listener is the same callback under its other name: what is reported to it, it receives.
     */
    default void report(DatabaseObject row) throws ApiException {
        addResponse(row);
    }
}
