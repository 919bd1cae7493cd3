package AlmeVio;

import java.sql.Types;

/**
 * Maps between the type names of the scripts and the service (string, int, datetime, ...) and
 * java.sql.Types codes, and builds column descriptions from them.
 */
public class TypeMapper {
    /**
     * The size, precision and scale of a column of a java.sql.Types type: the size and scale given,
     * else the type's own, and for text the connection's DefaultColumnSize (2000), or 0 (no limit)
     * when unbounded.
     */
    public static int[] getTypeParameters(ConnectionInfo connection, int sqlType, String size, String scale, boolean unbounded) {
        int defaultSize;
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: defaultSize = 1; break;
            case Types.TINYINT: defaultSize = 3; break;
            case Types.SMALLINT: defaultSize = 5; break;
            case Types.INTEGER: defaultSize = 10; break;
            case Types.BIGINT: defaultSize = 19; break;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: defaultSize = 15; break;
            case Types.NUMERIC: case Types.DECIMAL: defaultSize = 18; break;
            case Types.DATE: defaultSize = 10; break;
            case Types.TIME: defaultSize = 8; break;
            case Types.TIMESTAMP: defaultSize = 23; break;
            default: defaultSize = unbounded ? 0 : PlatformUtils.parseInt(connection == null ? null : connection.get("DefaultColumnSize"), 2000);
        }
        int columnSize = PlatformUtils.parseInt(size, defaultSize);
        boolean number = java.util.Arrays.asList(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL,
                Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL).contains(sqlType);
        return new int[] { columnSize, number ? columnSize : 0, PlatformUtils.parseInt(scale, 0) };
    }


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
