package AlmeVio;

import java.util.Hashtable;

/**
 * The connector's options: a value (a flag, a text, a list, a class) per ConnectorOption.
 */
public class ConnectorOptions {
    private final Hashtable<ConnectorOption, Object> values = new Hashtable<ConnectorOption, Object>();

    public void put(ConnectorOption option, Object value) {
        values.put(option, value);
    }

    public Object get(ConnectorOption option) {
        return values.get(option);
    }

    /**
     * The option as text, or the default when it is not set.
     */
    public String getOption(ConnectorOption option, String defaultValue) {
        Object value = values.get(option);
        return value == null ? defaultValue : value.toString();
    }
}
