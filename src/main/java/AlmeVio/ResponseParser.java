package AlmeVio;

/**
 * Reads the values it needs from a row of an answer, which is the context's input row while it
 * runs.
 */
public interface ResponseParser {
    void parseResponse(RequestContext context) throws ApiException;
}
