package AlmeVio;

import java.util.List;

/**
 * A source of rows that ResultCollector reads: it is opened once, then gives its rows.
 */
public interface RowSource {
    void open() throws Exception;

    List<DatabaseObject> fetchRows() throws Exception;
}
