package AlmeVio;

import java.util.Hashtable;

/**
 * The description of a column of a table or a result: where it comes from, its java.sql.Types
 * type with size, precision and scale, its flags, and further named properties.
 */
public class ColumnInfo {
    /**
     * Whether an update sends the column: the key, which names the record, and the columns the
     * describe marks isupdateable (else those not read-only).
     */
    public boolean isUpdateable() { return key || PlatformUtils.toBoolean(getProperty("isupdateable"), !readOnly); }

    /**
     * A named property, as the describe attributes are read (sf_type, int_DSType, sortable, ...).
     */
    public String getAttribute(String name) { return getProperty(name); }

    /**
     * A copy of a column whose further properties are the given ones instead of its own.
     */
    public ColumnInfo(ColumnInfo c, Hashtable extraInfo) {
        this(c.catalog, c.schema, c.table, c.name, c.type, c.columnSize, c.scale);
        label = c.label; typeName = c.typeName; precision = c.precision; nullable = c.nullable;
        autoIncrement = c.autoIncrement; readOnly = c.readOnly; key = c.key; reference = c.reference;
        description = c.description; defaultValue = c.defaultValue;
        for (Object name : extraInfo.keySet()) {
            setProperty((String) name, (String) extraInfo.get(name));
        }
    }

    /**
     * The names of the further properties (the extra information of the column).
     */
    public String[] getExtraInfoNames() {
        return properties.keySet().toArray(new String[properties.size()]);
    }

    public String getExtraInfo(String name) {
        return getProperty(name);
    }

    private String catalog;
    private String schema;
    private String table;
    private String name;
    private String label;
    private int type;
    private String typeName;
    private int columnSize;
    private int precision;
    private int scale;
    private boolean nullable = true;
    private boolean autoIncrement;
    private boolean readOnly;
    private boolean key;
    private boolean reference;
    private String description;
    private Object defaultValue;
    /** The format and zone of the column's dates as text; the default format when none. */
    public String dateFormat;
    public java.util.TimeZone timeZone = java.util.TimeZone.getDefault();
    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    public ColumnInfo(String name, int type, int columnSize) {
        this(null, null, null, name, type, columnSize, 0);
    }

    public ColumnInfo(String catalog, String schema, String table, String name, int type, int columnSize, int scale) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.label = name;
        this.type = type;
        this.columnSize = columnSize;
        this.precision = columnSize;
        this.scale = scale;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getTableName() { return table; }
    public String getName() { return name; }
    public String getColumnName() { return name; }
    public String getLabel() { return label; }
    public int getType() { return type; }
    public int getDataType() { return type; }
    public int getSqlType() { return type; }
    public String getTypeName() { return typeName; }
    public int getColumnSize() { return columnSize; }
    public int getPrecision() { return precision; }
    public int getScale() { return scale; }
    public boolean isNullable() { return nullable; }
    public boolean isAutoIncrement() { return autoIncrement; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isKey() { return key; }
    public String getRemarks() { return description; }
    public Object getDefaultValue() { return defaultValue; }

    /**
     * True when the column holds the id of a row of another table.
     */
    public boolean isReference() { return reference; }

    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public void setProperty(String name, String value) {
        if (value != null) {
            properties.put(name.toLowerCase(), value);
        }
    }

    public void setLabel(String label) { this.label = label; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public void setAutoIncrement(boolean autoIncrement) { this.autoIncrement = autoIncrement; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public void setKey(boolean key) { this.key = key; }
    public void setReference(boolean reference) { this.reference = reference; }
    public void setRemarks(String description) { this.description = description; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
}
