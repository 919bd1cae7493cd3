package AlmeVio;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Assembles one record of a query answer as SoapResultParser reads it: its fields under their
 * names, the fields of a related object under "Owner.Name" (enterField ... parent) and the fields
 * of a subquery's records under "Contacts_LastName" (exitField names the subquery, child starts
 * each of its records, parent ends it). fill turns the finished record into rows.
 */
public class RecordBuilder {
    private final RecordBuilder parent;
    private final String type;
    private final String prefix;
    private final Map<String, Object> values;
    private final Vector<Map<String, Object>> children;
    private String subquery;

    private RecordBuilder(RecordBuilder parent, String type, String prefix, Map<String, Object> values, Vector<Map<String, Object>> children) {
        this.parent = parent;
        this.type = type;
        this.prefix = prefix;
        this.values = values;
        this.children = children;
    }

    /**
     * A builder for a record of the object type (a column may name a field as "Type.Field").
     */
    public static RecordBuilder forType(String type) {
        return new RecordBuilder(null, type, "", new HashMap<String, Object>(), new Vector<Map<String, Object>>());
    }

    /**
     * The builder for the fields of the related object in a field of this record.
     */
    public RecordBuilder enterField(String field) {
        return new RecordBuilder(this, type, prefix + field + ".", values, children);
    }

    /**
     * Marks the field as a subquery whose records child reads.
     */
    public void exitField(String field) {
        subquery = field;
    }

    public boolean isEndOf(String field) {
        return field.equals(subquery);
    }

    /**
     * The builder for the next record of the current subquery.
     */
    public RecordBuilder child() {
        return new RecordBuilder(this, type, prefix + subquery + "_", new HashMap<String, Object>(), children);
    }

    /**
     * The builder this one was made from; a finished subquery record is kept for fill.
     */
    public RecordBuilder parent() {
        if (values != parent.values) {
            children.add(values);
        }
        return parent;
    }

    public void setValue(String field, Object value) {
        values.put(prefix + field, value);
    }

    /**
     * Adds the record to the rows, as value lists ordered by the columns' indexes: one row for
     * each subquery record (the record's own values repeated), else one row. Values that start
     * every row may be given.
     */
    public void fill(HashMap columns, Vector rows, Map<String, Object> start) {
        if (children.isEmpty()) {
            rows.add(row(columns, start, null));
        }
        for (Map<String, Object> child : children) {
            rows.add(row(columns, start, child));
        }
    }

    private Vector row(HashMap columns, Map<String, Object> start, Map<String, Object> child) {
        Map<String, Object> all = new HashMap<String, Object>();
        for (Map<String, Object> part : new Map[] {start, values, child}) {
            if (part != null) {
                for (Map.Entry<String, Object> entry : part.entrySet()) {
                    all.put(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
        }
        Vector row = new Vector();
        for (Object entry : columns.entrySet()) {
            String name = ((String) ((Map.Entry) entry).getKey()).toLowerCase();
            int index = ((Integer) ((Map.Entry) entry).getValue()).intValue();
            if (row.size() <= index) {
                row.setSize(index + 1);
            }
            String own = name.startsWith(type.toLowerCase() + ".") ? name.substring(type.length() + 1) : name;
            int under = own.indexOf('_');
            int dot = own.indexOf('.', under + 1);
            if (!all.containsKey(own) && under > 0 && dot > under) {
                // a subquery's field named with its object, as Contacts_Contact.LastName
                own = own.substring(0, under + 1) + own.substring(dot + 1);
            }
            row.set(index, all.containsKey(name) ? all.get(name) : all.get(own));
        }
        return row;
    }
}
