package AlmeVio;

/**
 * An operation that reads its inputs as an InputRecord and receives, through handleResponse, the
 * rows of the operations it runs with Executor.run.
 */
public interface DataOperation {
    void execute(InputRecord inputs) throws ApiException;

    void handleResponse(OutputRow row) throws ApiException;

    default String getStatus() {
        return null;
    }
}
