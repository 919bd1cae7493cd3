package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a statement, a page at a time: each page is a run of the statement's script method.
 * The next page's token is the rows@next value of a page's last row, or the token an operation
 * hands the "pageprovider" (a query locator, ...); the script is run again with it as its
 * rows@next input. Read it as: getRows(), then while hasMore(): reset(), getRows().
 */
public class ScriptPagedResult extends AbstractPagedResult {
    private final String script;
    private final String method;
    private final DatabaseObject input;
    private String token;
    private boolean started;

    public ScriptPagedResult(DataSource source, ConnectionInfo connection, OpContext context, QueryItem query,
            String script, String method, DatabaseObject input, int mode) throws ApiException {
        super(source, connection, context, null, null, query, null, mode);
        this.script = script;
        this.method = method;
        this.input = input;
    }

    protected List<DatabaseObject> fetchPage() throws Exception {
        if (started && PlatformUtils.isBlank(token)) {
            return new ArrayList<DatabaseObject>();
        }
        if (started) {
            input.putValue(NEXT_ROWS_KEY, token);
        }
        started = true;
        token = null;
        List<DatabaseObject> rows = source.run(script, method, input, (OpContext) params);
        if (!rows.isEmpty()) {
            String next = rows.get(rows.size() - 1).getValue(NEXT_ROWS_KEY);
            if (!PlatformUtils.isBlank(next)) {
                token = next;
            }
        }
        return rows;
    }

    public boolean hasMore() {
        return !PlatformUtils.isBlank(token);
    }

    public String nextPageToken() {
        return token;
    }

    public void setQueryId(String queryId) {
        token = queryId;
    }
}
