package AlmeVio;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.Base64;

/**
 * Converts the text of a value, as the service sends it, to the Java object of a java.sql.Types
 * type; a scale of -1 keeps the value's own.
 */
public class ColumnConverter {
    public Object convert(String value, int sqlType, int scale) {
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT:
                return Boolean.valueOf("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return Integer.valueOf(new BigDecimal(value.trim()).intValueExact());
            case Types.BIGINT:
                return Long.valueOf(new BigDecimal(value.trim()).longValueExact());
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return Double.valueOf(value.trim());
            case Types.NUMERIC: case Types.DECIMAL:
                BigDecimal number = new BigDecimal(value.trim());
                return scale < 0 ? number : number.setScale(scale, java.math.RoundingMode.HALF_UP);
            case Types.DATE:
                return Date.valueOf(value.trim().substring(0, 10));
            case Types.TIME:
                return Time.valueOf(value.trim().substring(0, 8));
            case Types.TIMESTAMP:
                return toTimestamp(value.trim());
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return Base64.getMimeDecoder().decode(value);
            default:
                return value;
        }
    }

    /**
     * A datetime such as 2024-01-02T03:04:05.000Z (with an offset, read as that instant), or a
     * plain date or local date and time.
     */
    private static Timestamp toTimestamp(String value) {
        if (value.length() == 10) {
            return Timestamp.valueOf(value + " 00:00:00");
        }
        if (value.endsWith("Z") || value.matches(".*[+-]\\d\\d:?\\d\\d$")) {
            String iso = value.endsWith("Z") ? value : value.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
            return Timestamp.from(OffsetDateTime.parse(iso).toInstant());
        }
        return Timestamp.valueOf(value.replace('T', ' '));
    }
}
