package AlmeVio;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row of a script or an operation, kept in an RsbItem whose attributes are the row's columns
 * (names ignore case). An attribute may hold several values; "name#2" reads the second of them.
 * OutputRow, ResultRow and ResultRowHolder are other names under which the code reaches it.
 */
public class DatabaseObject implements OutputRow, ResultRow, ResultRowHolder, HeaderMappedRow {
    /**
     * Adds a value to an attribute: a second value makes it multi-valued (name#2).
     */
    public void addValue(String name, String value) {
        item.addString(name, value);
    }

    /**
     * Drops an attribute and its values; the columns after it move up one position.
     */
    public void removeValue(String name) {
        HashMap index = item.getAttributeIndex();
        Object at = index.remove(name.toLowerCase());
        if (at != null) {
            int pos = (Integer) at;
            if (pos < item.getValues().size()) {
                item.getValues().remove(pos);
            }
            for (Object key : index.keySet()) {
                if ((Integer) index.get(key) > pos) {
                    index.put(key, (Integer) index.get(key) - 1);
                }
            }
        }
    }

    /**
     * The row's live map of column name to value position; renaming a key renames the column.
     */
    public HashMap getColumnIndexMap() {
        return item.getAttributeIndex();
    }

    /**
     * Sets the value at a position (from 0) of a multi-valued attribute.
     */
    public void setIndexed(String name, String value, int index) {
        item.setStringAtIndex(name, value, index);
    }

    public int getFieldCount(String name) {
        return getCount(name);
    }

    /**
     * The name QueryPageIterator uses for setKey.
     */
    public void setState(String key) {
        setKey(key);
    }

    /**
     * Other names the report ops use for setNew, setParams and setValues: with true, the row is
     * built afresh from a column map (name to position) and the values by position.
     */
    public void setHeaderRow(boolean fresh) {
        setNew(fresh);
    }

    public void setOverwrite(boolean fresh) {
        setNew(fresh);
    }

    public void setPositional(boolean fresh) {
        setNew(fresh);
    }

    public void setColumnIndexes(HashMap columns) {
        setParams(columns);
    }

    public void setColumnMap(HashMap columns) {
        setParams(columns);
    }

    public void setRowValues(Vector values) {
        setValues(values);
    }

    public void setRow(Vector values) {
        setValues(values);
    }

    /**
     * Sets the value at a position (from 0) of the column map.
     */
    public void set(int index, String value) {
        item.setObjectAt(value, index);
    }

    /**
     * Keeps the values of the columns whose names match the pattern ("*": all of them) and clears
     * the others.
     */
    public void setFields(String pattern) {
        java.util.List<String> kept = java.util.Arrays.asList(getNames(pattern));
        for (String name : getFieldNames()) {
            if (!kept.contains(name)) {
                item.putObject(name, null);
            }
        }
    }

    public void setColumns(String pattern) {
        setFields(pattern);
    }

    /**
     * The key of the record the row stands for, kept as its Id; null makes it a row of its own,
     * so the columns it had are dropped.
     */
    public void setKey(String key) {
        setNew(key == null);
        if (key != null) {
            putValue("Id", key);
        }
    }

    /**
     * Other names the ops use for getValue and setAttribute.
     */
    public String get(String name) {
        return getValue(name);
    }

    public void set(String name, Object value) {
        setAttribute(name, value);
    }

    public void setValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void put(String name, Object value) {
        setAttribute(name, value);
    }

    /**
     * An input row that is no longer enabled (active) keeps no columns, so the output row built
     * on it carries only what the operation sets.
     */
    public void setEnabled(boolean enabled) {
        setNew(!enabled);
    }

    public void setActive(boolean active) {
        setNew(!active);
    }

    private final RsbItem item;

    public DatabaseObject() {
        this(new RsbItem());
    }

    private DatabaseObject(RsbItem item) {
        this.item = item;
    }

    /**
     * Drops the values and keeps the columns.
     */
    public void clearValues() {
        item.clearValues(null);
    }

    /**
     * A copy holding the same columns and values, which later changes of this row leave alone.
     */
    public DatabaseObject copy() {
        return new DatabaseObject(RsbItem.cloneItem(item));
    }

    /**
     * With true, drops every column, so the row is built afresh.
     */
    public void setNew(boolean fresh) {
        if (fresh) {
            setParams(new HashMap());
            setValues(new Vector());
        }
    }

    /**
     * The row's values by position; setParams names the positions.
     */
    public void setValues(Vector values) {
        item.setValues(values);
    }

    /**
     * Names the positions of setValues: column name to Integer index.
     */
    public void setParams(HashMap columns) {
        item.setAttributeIndex(new HashMap(columns));
    }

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
     * The names of the attributes that match a pattern such as "new:*", in column order.
     */
    public String[] getNames(String pattern) {
        HashMap found = new HashMap();
        item.collectMatching(new NamePattern(pattern), found, false);
        String[] names = (String[]) found.keySet().toArray(new String[found.size()]);
        java.util.Arrays.sort(names, java.util.Comparator.comparingInt(item::getIndexIgnoringCase));
        return names;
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
