package AlmeVio;

import java.util.Vector;

/**
 * The metadata entries of a table: each has a kind (COLUMN for a column), its place (catalog,
 * schema, table), name, type name, size and scale.
 */
public class ColumnMetadata {
    public static final int COLUMN = 6;
    private final Vector<Object[]> entries = new Vector<Object[]>();

    public void add(int type, String catalog, String schema, String table, String name, String typeName,
            int size, int scale) {
        entries.add(new Object[] {type, catalog, schema, table, name, typeName, size, scale});
    }

    public int size() {
        return entries.size();
    }

    public int getType(int i) {
        return (Integer) entries.get(i)[0];
    }

    public String getCatalog(int i) {
        return (String) entries.get(i)[1];
    }

    public String getSchema(int i) {
        return (String) entries.get(i)[2];
    }

    public String getTable(int i) {
        return (String) entries.get(i)[3];
    }

    public String getName(int i) {
        return (String) entries.get(i)[4];
    }

    public String getTypeName(int i) {
        return (String) entries.get(i)[5];
    }

    public int getSize(int i) {
        return (Integer) entries.get(i)[6];
    }

    public int getScale(int i) {
        return (Integer) entries.get(i)[7];
    }
}
