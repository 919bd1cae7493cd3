package AlmeVio;

/**
 * Receives each row that an operation run through InputRecord.execute commits.
 */
public interface ResultListener {
    void addResponse(OutputRow response) throws ApiException;
}
