package AlmeVio;

import java.util.Iterator;

/**
 * The keys of a table, as MapHelper.keys gives them.
 */
public class KeyEnumeration {
    private final Iterator keys;

    public KeyEnumeration(Iterator keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public String next() {
        return (String) keys.next();
    }
}
