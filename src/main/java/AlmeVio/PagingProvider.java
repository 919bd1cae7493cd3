package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every page of a script's rows: while the last row of a page holds a rows@next token, the
 * script runs again with that token as its rows@next input. (AggregateFunctions names this layer
 * PageProvider; that name is the paged result's interface.)
 */
public class PagingProvider implements DataProvider {
    private final DataSource source;

    public PagingProvider(ConnectionInfo connection, RowProvider source) {
        this.source = source;
    }

    public List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context)
            throws Exception {
        List<DatabaseObject> rows = new ArrayList<DatabaseObject>();
        List<DatabaseObject> page = source.run(script, method, input, context);
        rows.addAll(page);
        String token;
        while (!page.isEmpty()
                && !PlatformUtils.isBlank(token = page.get(page.size() - 1).getValue(AbstractPagedResult.NEXT_ROWS_KEY))) {
            input.putValue(AbstractPagedResult.NEXT_ROWS_KEY, token);
            page = source.run(script, method, input, context);
            rows.addAll(page);
        }
        return rows;
    }
}
