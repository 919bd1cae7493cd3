package AlmeVio;

import java.util.Vector;

/**
 * A set of named option flags (the storage class of an object, ...).
 */
class StorageOptions {
    private final Vector<String> names = new Vector<String>();

    boolean has(String name) {
        return names.contains(name);
    }

    void set(String name) {
        if (!has(name))
            names.add(name);
    }

    void clear() {
        names.clear();
    }
}
