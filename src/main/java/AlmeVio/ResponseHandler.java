package AlmeVio;

/**
 * Takes the answer of a request: onResponse gets its text, and a handler that reads rows from it
 * hands each to handleResponse.
 */
public interface ResponseHandler {
    void handleResponse(OutputRow row) throws ApiException;

    default void onResponse(String body) throws ApiException {
    }

    default String getStatus() {
        return null;
    }
}
