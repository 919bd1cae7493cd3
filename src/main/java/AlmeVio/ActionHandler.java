package AlmeVio;

import java.util.ArrayList;

/**
 * Handles the rows that HttpRequest parses out of a response: each row is made the context's
 * current row and handed to collectRowErrors, which accepts it or records its error; the rows of
 * the whole response then go to handleRecords.
 */
public interface ActionHandler {
    void collectRowErrors(RequestContext context) throws ConnectorException;

    void handleRecords(ArrayList<OutputRow> rows) throws ConnectorException;
}
