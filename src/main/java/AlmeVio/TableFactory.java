package AlmeVio;

import java.sql.Types;
import java.util.Vector;

/**
 * Builds the result table of a parsed SELECT: the columns it selects, found in the schema the
 * connection describes (SELECT * gives all columns of the FROM table). A column the schema does
 * not hold fails when failOnColumnError is set, else it is text of the DefaultColumnSize the
 * options name. Tables built are kept in the SqlCache under the statement's text.
 */
class TableFactory {
    private final ConnectionInfo driver;
    private final SqlCache sqlCache;
    private SchemaSource schema;

    TableFactory(ConnectionInfo driver, SqlCache sqlCache) {
        this.driver = driver;
        this.sqlCache = sqlCache;
    }

    protected SchemaSource loadSchema(ConnectionInfo driver) throws Exception {
        return new OutputColumnResolver(driver);
    }

    protected FieldTable createTable(SelectStatement tree, ConnectionConfig options, boolean failOnColumnError) throws Exception {
        FieldTable table = sqlCache.get(tree.getText());
        if (table != null) {
            return table;
        }
        if (schema == null) {
            schema = loadSchema(driver);
        }
        Vector<ColumnInfo> columns = new Vector<ColumnInfo>();
        for (Object item : tree.getColumns()) {
            if (item instanceof CountAllMarker) {
                TableRef from = tree.getTable();
                columns.addAll(java.util.Arrays.asList(schema.getColumns(from.getCatalog(), from.getSchema(), from.getName())));
                continue;
            }
            TableReference column = (TableReference) item;
            TableRef from = column.getOwner() != null ? column.getOwner() : tree.getTable();
            ColumnInfo found = null;
            if (column instanceof ColumnRef) {
                found = new FieldTable(schema.getColumns(from.getCatalog(), from.getSchema(), from.getName())).getColumn(column.getTableName());
            }
            if (found == null && failOnColumnError) {
                throw new ApiException("QueryException", "The column " + column.getQualifiedName() + " does not exist in " + from.getName() + ".");
            }
            columns.add(found != null ? found : new ColumnInfo(column.getOutputName(), Types.VARCHAR, options.getInt("DefaultColumnSize", 2000)));
        }
        table = new FieldTable(columns.toArray(new ColumnInfo[columns.size()]));
        sqlCache.put(tree.getText(), table);
        return table;
    }
}
