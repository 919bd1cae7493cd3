package AlmeVio;

/**
 * A row answered by an operation. DatabaseObject is the row class; this is one of its other names.
 */
public interface ResultRow {
    String getString(String name);
}
