package AlmeVio;

/**
 * Reads a JSON answer at a path into rows (as JsonResultParser does) and hands each to the
 * response parser, as the context's input row while it runs.
 */
public class JsonResponseHandler implements ResponseHandler {
    private final RequestContext context;
    private String path = "/json";
    private ResponseParser parser;
    private int rowCount;

    public JsonResponseHandler(RequestContext context) {
        this.context = context;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setParser(ResponseParser parser) {
        this.parser = parser;
    }

    /**
     * Forgets the rows of the answers read so far, before the handler takes another answer.
     */
    public void reset() {
        rowCount = 0;
    }

    @Override
    public void onResponse(String body) throws ApiException {
        for (DatabaseObject row : new JsonResultParser(context).toRows(body, path)) {
            handleResponse(row);
        }
    }

    public void handleResponse(OutputRow row) throws ApiException {
        rowCount++;
        DatabaseObject current = context.getCurrentRow();
        context.setCurrentRow((DatabaseObject) row);
        try {
            if (parser != null) {
                parser.parseResponse(context);
            }
        } finally {
            context.setCurrentRow(current);
        }
    }
}
