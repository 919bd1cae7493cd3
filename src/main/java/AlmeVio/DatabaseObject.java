package AlmeVio;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row of a script or an operation, kept in an RsbItem whose attributes are the row's columns
 * (names ignore case). An attribute may hold several values; "name#2" reads the second of them.
 * OutputRow, ResultRow and ResultRowHolder are other names under which the code reaches it.
 */
public class DatabaseObject implements OutputRow, ResultRow, ResultRowHolder {
    private final RsbItem item = new RsbItem();

    /**
     * The value of an attribute as text; "name#N" gives the N-th value (from 1), a plain name the
     * first one.
     */
    public String getValue(String name) {
        int hash = name.lastIndexOf('#');
        if (hash > 0 && hash < name.length() - 1) {
            try {
                return getValue(name.substring(0, hash), Integer.parseInt(name.substring(hash + 1)) - 1);
            } catch (NumberFormatException e) {
                // not an index: the # is part of the name
            }
        }
        return getValue(name, 0);
    }

    /**
     * The value at a position (from 0) of an attribute, or null.
     */
    public String getValue(String name, int index) {
        Vector list = item.getValueList(name);
        Object value = list == null || index >= list.size() ? null : list.get(index);
        return value == null ? null : value.toString();
    }

    public String getString(String name) {
        return getValue(name);
    }

    /**
     * How many values the attribute holds: 0 when it is absent.
     */
    public int getCount(String name) {
        Vector list = item.getValueList(name);
        return list == null ? 0 : list.size();
    }

    /**
     * The names of the attributes that match a pattern such as "new:*".
     */
    public String[] getNames(String pattern) {
        HashMap found = new HashMap();
        item.collectMatching(new NamePattern(pattern), found, false);
        return (String[]) found.keySet().toArray(new String[found.size()]);
    }

    /**
     * Replaces the values of an attribute with one value.
     */
    public void putValue(String name, String value) {
        item.putObject(name, value);
    }

    public void setAttribute(String name, Object value) {
        item.putObject(name, value);
    }

    public ResultRow getResultRow() {
        return this;
    }

    /**
     * The names of the attributes, in the order they were first set.
     */
    public String[] getFieldNames() {
        final java.util.HashMap index = item.getAttributeIndex();
        String[] names = (String[]) index.keySet().toArray(new String[index.size()]);
        java.util.Arrays.sort(names, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return ((Integer) index.get(a)).compareTo((Integer) index.get(b));
            }
        });
        return names;
    }
}
