package AlmeVio;

/**
 * Finds the description of a statement's columns in the describes of its tables: a column in the
 * table its qualifier names, else in the given table, else in the statement's FROM table.
 */
class ColumnResolver {
    private ExecutionContext context;
    private SelectStatement statement;

    ColumnResolver() {
    }

    ColumnResolver(ExecutionContext context, SelectStatement statement) {
        this.context = context;
        this.statement = statement;
    }

    /** The columns of a table as its describe gives them. */
    public ColumnInfo[] resolveColumns(String schema, String alias, String name) throws Exception {
        return context.getTableSchema(name).getColumns().toArray(new ColumnInfo[0]);
    }

    public ColumnInfo resolve(TableRef table, TableReference column) throws Exception {
        TableRef from = column.getOwner() != null ? column.getOwner() : table != null ? table : statement.getTable();
        return context.getTableSchema(from.getName()).getColumn(column.getTableName());
    }
}
