package AlmeVio;

/**
 * Static helpers for text, files and the platform, shared by the whole driver. ConnectorUtils and
 * Util are other names for this class.
 */
public class PlatformUtils {

    /**
     * The message of an exception, or its class name when it has none.
     */
    public static String getErrorMessage(Exception e) {
        return CodedException.describe(e);
    }

    /**
     * The number a text holds, or the default when it holds none.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * True for null and for a value whose text is empty.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }

    public static boolean isEmpty(Object value) {
        return isNullOrEmpty(value);
    }

    /**
     * Compares two texts ignoring case; two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean matches(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static boolean isDirectoryPath(String path) {
        return path != null && path.endsWith("/");
    }

    /**
     * The family of the running operating system: "Windows", "Mac" or "Unix".
     */
    public static String getOsName() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.startsWith("windows") ? "Windows" : os.startsWith("mac") ? "Mac" : "Unix";
    }
}
