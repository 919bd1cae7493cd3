package AlmeVio;

/**
 * The columns of a paged result.
 */
public class ResultSchema {
    private final ColumnInfo[] columns;

    public ResultSchema(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }
}
