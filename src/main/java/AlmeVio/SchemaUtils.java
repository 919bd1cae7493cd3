package AlmeVio;

/**
 * Table definitions on the cache database.
 */
class SchemaUtils {
    /**
     * The CREATE TABLE column for a column of a layout, its type as the cache database writes it.
     */
    static ColumnDef toColumnDefinition(ColumnInfo column) {
        ColumnDef definition = new ColumnDef(column.getName(), 0);
        definition.typeName = StatementExecutor.typeOf(column);
        return definition;
    }

    static void dropTable(StatementExecutor executor, TableRef table, boolean ifExists) throws Exception {
        executor.run("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + table.i());
    }
}
