package AlmeVio;

/**
 * A row as the request builders and response parsers see it. DatabaseObject is the row class;
 * this is one of its other names.
 */
public interface OutputRow {
    String getValue(String name);

    void putValue(String name, String value);

    void setAttribute(String name, Object value);
}
