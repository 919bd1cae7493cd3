package AlmeVio;

/**
 * A data type known to the driver: the name scripts and property tables use, and its java.sql.Types code.
 */
public class DataType {
    public static final DataType BOOLEAN = new DataType("bool", java.sql.Types.BOOLEAN);

    private final String name;
    private final int sqlType;

    public DataType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }
}
