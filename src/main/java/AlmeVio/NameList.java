package AlmeVio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The column names of a header map (name to position), sortable into header order.
 */
public class NameList {
    private final HashMap map;
    private final ArrayList<String> names;

    public NameList(HashMap map) {
        this.map = map;
        this.names = new ArrayList<String>(map.keySet());
    }

    /**
     * Sorts by position; names whose positions are not numbers go last, by name.
     */
    public void sort() {
        Collections.sort(names, (a, b) -> {
            int pa = position(a), pb = position(b);
            return pa != pb ? Integer.compare(pa, pb) : a.compareToIgnoreCase(b);
        });
    }

    private int position(String name) {
        Object value = map.get(name);
        return value instanceof Number ? ((Number) value).intValue() : Integer.MAX_VALUE;
    }

    public int size() {
        return names.size();
    }

    public String get(int i) {
        return names.get(i);
    }
}
