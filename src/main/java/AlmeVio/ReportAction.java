package AlmeVio;

/**
 * Receives each row that an operation run on behalf of another one commits.
 */
public interface ReportAction {
    /**
     * The implementors take the row under one of the names below; each default hands it on to the
     * next name, and the last one drops it.
     */
    default void report(DatabaseObject row) throws ApiException {
        onRow(row);
    }

    default void onRow(DatabaseObject row) throws ApiException {
        collectColumns(row);
    }

    default void collectColumns(DatabaseObject row) throws ApiException {
        processRecord(row);
    }

    default void processRecord(DatabaseObject row) throws ApiException {
    }
}
