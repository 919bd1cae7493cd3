package AlmeVio;

/**
 * The connection property table as SalesforceDriverInfo lays it out: a flat array in which each
 * property fills SLOTS consecutive entries (slot 0 display name, 1 description, 2 type, 3 allowed
 * values, 4 default, 5 category, 9 PASSWORD or SENSITIVE, 10 key).
 */
public class PropertyTable {
    public static final int SLOTS = 14;
    private final String[] entries;

    public PropertyTable(String[] entries) {
        this.entries = entries;
    }

    public int size() {
        return entries.length / SLOTS;
    }

    public String get(int property, int slot) {
        return entries[property * SLOTS + slot];
    }
}
