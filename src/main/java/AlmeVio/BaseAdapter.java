package AlmeVio;

import java.util.List;

/**
 * A RowSource that gives the rows of the source it wraps.
 */
class BaseAdapter implements RowSource {
    protected final RowSource source;

    BaseAdapter(RowSource source) {
        this.source = source;
    }

    public void open() throws Exception {
        source.open();
    }

    public List<DatabaseObject> fetchRows() throws Exception {
        return source.fetchRows();
    }
}
