package AlmeVio;

import java.util.Arrays;
import java.util.List;

/**
 * The columns of a described table, found by position or by name ignoring case. The describe's
 * field attributes are the columns' properties (sf_type, int_DSType, sortable, filterable,
 * RelationshipName, ...).
 */
public class FieldTable {
    private final List<ColumnInfo> columns;

    public FieldTable(ColumnInfo[] columns) {
        this.columns = Arrays.asList(columns);
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnInfo getColumn(int index) {
        return columns.get(index);
    }

    public String getColumnName(int index) {
        return columns.get(index).getName();
    }

    /**
     * The position of a column, or -1. A name "alias.column" or "table.column" is also found by its
     * last part; the second argument (a table or alias) is not needed to tell columns apart.
     */
    public int indexOf(String name, Object table) {
        for (int pass = 0; pass < 2 && name != null; pass++) {
            for (int i = 0; i < columns.size(); i++) {
                if (name.equalsIgnoreCase(columns.get(i).getName())) {
                    return i;
                }
            }
            name = name.indexOf('.') < 0 ? null : name.substring(name.lastIndexOf('.') + 1);
        }
        return -1;
    }

    public int indexOfColumn(String name, String table) {
        return indexOf(name, table);
    }

    /**
     * The column of that name, or null.
     */
    public ColumnInfo getColumn(String name) {
        int index = indexOf(name, null);
        return index < 0 ? null : columns.get(index);
    }

    public ColumnInfo getColumnByName(String name) {
        return getColumn(name);
    }

    public ColumnInfo findColumn(String name, Object table) {
        return getColumn(name);
    }

    /**
     * A describe attribute of a column, or null when the column or the attribute is absent.
     */
    public String getColumnAttribute(String name, String attribute) {
        ColumnInfo column = getColumn(name);
        return column == null ? null : column.getProperty(attribute);
    }

    /**
     * Whether the column refers to rows of other objects through a relationship.
     */
    public boolean isRelationshipField(String name, String alias) {
        ColumnInfo column = getColumn(name);
        return column != null && (column.isReference() || !PlatformUtils.isNullOrEmpty(column.getProperty("RelationshipName")));
    }
}
