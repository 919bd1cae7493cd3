package AlmeVio;

import java.sql.Types;

/**
 * Gives the display size of a column from its type and precision.
 */
public class TypeMapper2 {
    public int mapType(int sqlType, int precision, boolean reference) {
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: return 5;
            case Types.INTEGER: return 11;
            case Types.BIGINT: return 20;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return 24;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            case Types.TIMESTAMP: return 29;
            default: return reference ? 18 : (precision > 0 ? precision : 2000);
        }
    }
}
