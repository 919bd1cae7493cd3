package AlmeVio;

import java.sql.Types;

/**
 * Maps between the type names of the scripts and the service (string, int, datetime, ...) and
 * java.sql.Types codes, and builds column descriptions from them.
 */
public class TypeMapper {

    /**
     * The driver's name for a type name: known names stay, any other type is "string".
     */
    public static String mapType(String typeName) {
        DataType type = DataTypes.find(typeName);
        return type == null ? "string" : type.getName();
    }

    public static int getTypeCode(String typeName) {
        DataType type = DataTypes.find(typeName);
        return type == null ? Types.VARCHAR : type.getSqlType();
    }

    /**
     * The SQL name of a java.sql.Types code, such as VARCHAR.
     */
    public static String getTypeName(int sqlType) {
        try {
            return java.sql.JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    /**
     * The Java class whose objects hold values of a java.sql.Types code.
     */
    public static String getClassName(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
            default: return String.class.getName();
        }
    }

    /**
     * A column description from the parts a script or the service gives: the size as text, the
     * type by name.
     */
    public static ColumnInfo createField(String catalog, String schema, String table, String name, String size,
            int scale, String typeName, boolean key, boolean nullable, Object defaultValue, String description,
            String label, String references, boolean readOnly, Object extra, boolean autoIncrement) {
        ColumnInfo column = new ColumnInfo(catalog, schema, table, name, getTypeCode(typeName),
                PlatformUtils.parseInt(size, 0), scale);
        column.setTypeName(mapType(typeName));
        column.setKey(key);
        column.setNullable(nullable);
        column.setDefaultValue(defaultValue);
        column.setRemarks(description);
        if (!PlatformUtils.isNullOrEmpty(label)) {
            column.setLabel(label);
        }
        column.setProperty("References", references);
        column.setReadOnly(readOnly);
        column.setAutoIncrement(autoIncrement);
        return column;
    }
}
