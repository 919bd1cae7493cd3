package AlmeVio;

import java.util.Hashtable;

/**
 * The columns of cached tables (by lower-case table name): a column is looked up in the table its
 * qualifier names, else in the statement's base table. Names are matched ignoring case, so the
 * dialect's quoting does not matter.
 */
class CachedColumnTypeSource implements ColumnTypeSource {
    private final TableRef baseTable;
    private final Hashtable<String, FieldTable> tables;

    CachedColumnTypeSource(SqlDialect dialect, Logger statement, TableRef baseTable, Hashtable<String, FieldTable> tables) {
        this.baseTable = baseTable;
        this.tables = tables;
    }

    public ColumnInfo getColumn(TableReference column) {
        TableRef table = column.getOwner() != null ? column.getOwner() : baseTable;
        FieldTable fields = table == null ? null : tables.get(table.getTableName().toLowerCase());
        return fields == null ? null : fields.getColumn(column.getTableName());
    }
}
