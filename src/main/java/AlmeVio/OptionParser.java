package AlmeVio;

import java.util.Vector;

/**
 * Reads the list-valued connector options.
 */
public class OptionParser {
    /**
     * The items of a comma-separated list, trimmed, empty items dropped.
     */
    public static String[] parseList(String list) {
        Vector<String> items = new Vector<String>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (item.trim().length() > 0) {
                    items.add(item.trim());
                }
            }
        }
        return items.toArray(new String[items.size()]);
    }
}
