package AlmeVio;

/**
 * A row answered by an operation. DatabaseObject is the row class; this is one of its other names.
 */
public interface ResultRow {
    default String get(String name) {
        return getString(name);
    }

    default String getValue(String name) {
        return getString(name);
    }

    default String getField(String name) {
        return getString(name);
    }

    String getString(String name);

    void set(String name, Object value);

    /** Adds a value; a second value of the name makes it multi-valued. */
    void addValue(String name, String value);

    default void add(String name, String value) {
        addValue(name, value);
    }
}
