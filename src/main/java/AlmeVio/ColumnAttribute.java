package AlmeVio;

/**
 * One named attribute of a column, as its table's describe gives it (sf_type, sortable, ...).
 */
public class ColumnAttribute {
    public final String table;
    public final String column;
    public final String name;
    public final String value;

    public ColumnAttribute(String table, String column, String name, String value) {
        this.table = table;
        this.column = column;
        this.name = name;
        this.value = value;
    }
}
