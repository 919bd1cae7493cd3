package AlmeVio;

import java.util.List;

/**
 * Reads a Header's value list, whose entries are "name=value" or plain values; a null list holds
 * nothing.
 */
public class ValueLists {
    /**
     * The value of the first "name=value" entry whose name matches ignoring case, or null.
     */
    public static String lookup(List<String> values, String name) {
        if (values == null || name == null) {
            return null;
        }
        for (String entry : values) {
            int eq = entry == null ? -1 : entry.indexOf('=');
            if (eq >= 0 && entry.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return entry.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public static String[] toArray(List<String> values) {
        return values == null ? new String[0] : values.toArray(new String[values.size()]);
    }
}
