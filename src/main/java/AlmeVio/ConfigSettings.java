package AlmeVio;

import java.util.Hashtable;

/**
 * Process-wide driver settings, applied as "Name=Value" pairs separated by semicolons.
 */
public class ConfigSettings {
    private static final Hashtable<String, String> SETTINGS = new Hashtable<String, String>();

    public void apply(String settings) {
        for (String pair : settings.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                SETTINGS.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
            }
        }
    }
}
