package AlmeVio;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Looks up the driver's data types by name, ignoring case.
 */
public class DataTypes {
    private static final Hashtable<String, DataType> TYPES = new Hashtable<String, DataType>();

    static {
        add(Types.VARCHAR, "string", "varchar", "text");
        add(Types.BOOLEAN, "boolean", "bool");
        add(Types.INTEGER, "integer", "int");
        add(Types.BIGINT, "long", "bigint");
        add(Types.DOUBLE, "double", "float");
        add(Types.DECIMAL, "decimal", "currency", "percent");
        add(Types.DATE, "date");
        add(Types.TIME, "time");
        add(Types.TIMESTAMP, "datetime", "timestamp");
        add(Types.VARBINARY, "binary", "base64", "bytes");
    }

    private static void add(int sqlType, String... names) {
        for (String name : names) {
            TYPES.put(name, new DataType(name, sqlType));
        }
    }

    /**
     * Returns the type of that name, or null for an unknown or null name.
     */
    public static DataType find(String name) {
        return name == null ? null : TYPES.get(name.toLowerCase());
    }
}
