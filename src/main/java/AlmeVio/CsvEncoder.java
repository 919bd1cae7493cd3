package AlmeVio;

/**
 * Writes a value as one CSV field: quoted, with inner quotes doubled, when it holds a comma, a
 * quote or a line break. Null stays null.
 */
public class CsvEncoder {
    public static String encode(String value) {
        if (value == null || value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
