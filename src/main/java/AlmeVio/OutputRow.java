package AlmeVio;

/**
 * A row as the request builders and response parsers see it. DatabaseObject is the row class;
 * this is one of its other names.
 */
public interface OutputRow {
    /**
     * A response handler fills a row by position: setReady(true) starts it afresh, setParams names
     * the positions (column name to Integer), setValues gives the values.
     */
    default void setReady(boolean fresh) {
        setHeaderRow(fresh);
    }

    void setParams(java.util.HashMap columns);

    void setValues(java.util.Vector values);

    /**
     * The positional form of a row (AnalyticsReportMetadata): setColumnIndexes names the
     * positions, setRowValues gives the values and set(i, v) sets one; setHeaderRow(true) starts
     * the row afresh.
     */
    void setHeaderRow(boolean fresh);

    void setColumnIndexes(java.util.HashMap columns);

    void setRowValues(java.util.Vector values);

    void set(int index, String value);

    void put(String name, Object value);

    default int indexOf(String name) {
        return getColumnIndex(name);
    }

    default String get(int index) {
        return getValue(index);
    }

    String[] getFieldNames();

    default String get(String name) {
        return getValue(name);
    }

    default String getAttribute(String name) {
        return getValue(name);
    }

    /**
     * The position of a column among getFieldNames (ignoring case), or -1; getValue(int) reads it.
     */
    default int getColumnIndex(String name) {
        String[] names = getFieldNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    default String getValue(int index) {
        return index < 0 ? null : getValue(getFieldNames()[index]);
    }

    String getValue(String name);

    void putValue(String name, String value);

    void setAttribute(String name, Object value);
}
