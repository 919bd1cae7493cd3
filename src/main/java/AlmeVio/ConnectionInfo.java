package AlmeVio;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The engine's side of a connection: the connection string's properties, read ignoring case, and
 * the values the operations keep on it between calls (the login session, ...).
 * ConnectionContext and ApiConnection are other names under which the code reaches it.
 */
public class ConnectionInfo implements ConnectionContext {
    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    public ConnectionInfo(Properties given) {
        for (String name : given.stringPropertyNames()) {
            set(name, given.getProperty(name));
        }
    }

    public String get(String name) {
        return properties.get(name.toLowerCase());
    }

    public String getProperty(String name) {
        return get(name);
    }

    /**
     * Sets a value; null removes it.
     */
    public synchronized void set(String name, String value) {
        if (value == null) {
            properties.remove(name.toLowerCase());
        } else {
            properties.put(name.toLowerCase(), value);
        }
    }
}
