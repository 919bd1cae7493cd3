package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a RowSource: opens it and collects its rows; an error is kept as a RowError rather than
 * thrown, so the caller decides what to raise.
 */
public class ResultCollector {
    private final ConnectionConfig config;
    private final RowSource source;
    private final List<DatabaseObject> rows = new ArrayList<DatabaseObject>();
    private final List<RowError> errors = new ArrayList<RowError>();

    public ResultCollector(ConnectionConfig config, RowSource source) {
        this.config = config;
        this.source = source;
    }

    public void execute() {
        try {
            source.open();
            List<DatabaseObject> fetched = source.fetchRows();
            if (fetched != null) {
                rows.addAll(fetched);
            }
        } catch (RowError e) {
            errors.add(e);
        } catch (Exception e) {
            if (config != null) {
                config.log("Reading rows failed: " + PlatformUtils.getErrorMessage(e), 2);
            }
            errors.add(new RowError(PlatformUtils.getErrorMessage(e), e));
        }
    }

    public List getRows() {
        return rows;
    }

    public List getErrors() {
        return errors;
    }
}
