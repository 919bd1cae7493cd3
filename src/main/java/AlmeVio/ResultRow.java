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
}
