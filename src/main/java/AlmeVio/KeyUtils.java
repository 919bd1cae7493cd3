package AlmeVio;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Helpers for the attribute names of items: the case-folded form under which a case-insensitive
 * item stores a name, and the names of a map as an Enumeration.
 */
public class KeyUtils {
    public static String normalize(String name) {
        return name == null ? null : name.toLowerCase();
    }

    public static Enumeration keys(HashMap map) {
        return Collections.enumeration(map.keySet());
    }

    /** True for null and for text of white space only. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * A relative path taken from the folder the connection's Location names (or the working
     * folder).
     */
    public static String resolvePath(RequestContext context, String path) {
        String location = context.getOption("Location");
        return PlatformUtils.isNullOrEmpty(location) || new java.io.File(path).isAbsolute() ? path : new java.io.File(location, path).getPath();
    }
}
