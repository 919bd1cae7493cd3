package AlmeVio;

import java.util.Hashtable;

/**
 * The SSO properties by name; names ignore case (the keys are kept in lower case).
 */
public class PropertyMap extends Hashtable<Object, String> {
    public String get(String name) {
        return name == null ? null : super.get(name.toLowerCase());
    }
}
