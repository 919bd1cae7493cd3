package AlmeVio;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Extra name/value information as TableMetadata keeps it: a list of String[] {name, value} pairs.
 */
public final class AttributeMap {
    private AttributeMap() {
    }

    /**
     * Adds the entries of a table to a list of pairs (a new list when none is given) and returns it.
     */
    public static List create(List pairs, Hashtable entries) {
        List result = pairs == null ? new Vector() : pairs;
        for (Object item : entries.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            result.add(new String[] { (String) entry.getKey(), (String) entry.getValue() });
        }
        return result;
    }
}
