package AlmeVio;

/** Where the local engine reads the description of a column an expression takes. */
interface ColumnTypeSource {
    /** The column, or null when it is not known. */
    ColumnInfo getColumn(TableReference column) throws Exception;
}
