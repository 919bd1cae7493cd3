package AlmeVio;

/**
 * Where the rows read from an answer go: the operation's context, which commits each as an output
 * row.
 */
public class RequestSettings {
    private final RequestContext context;

    public RequestSettings(RequestContext context) {
        this.context = context;
    }

    void commit(DatabaseObject row) throws ApiException {
        context.setCurrentRow(row);
        context.acceptRow();
    }
}
