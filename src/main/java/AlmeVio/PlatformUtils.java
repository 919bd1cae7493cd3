package AlmeVio;

/**
 * Static helpers for text, files and the platform, shared by the whole driver. ConnectorUtils and
 * Util are other names for this class.
 */
public class PlatformUtils {
    /** A number read from text; the default when it is blank or no number. */
    public static long parseLong(String value, long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double toDouble(String value, double defaultValue) {
        try {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A list of the items that may be changed. */
    public static java.util.ArrayList<String> asList(String[] items) { return new java.util.ArrayList<String>(java.util.Arrays.asList(items)); }

    /** A comma-separated list (ReferenceTo, childtables), each part trimmed; skipEmpty drops the empty ones. */
    public static String[] splitValues(String text, boolean skipEmpty) { return split(text, skipEmpty, ","); }

    public static String getTempDirectory() { return System.getProperty("java.io.tmpdir"); }

    public static long getProcessId() { return ProcessHandle.current().pid(); }

    /** Makes a folder and the folders above it that are missing. */
    public static void createDirectory(String path) throws ConnectorException {
        if (!new java.io.File(path).isDirectory() && !new java.io.File(path).mkdirs()) {
            throw new ConnectorException("FileException", "Unable to create the folder " + path + ".");
        }
    }

    /** Deletes a file, or a folder with everything in it; a missing or null path is nothing to do. */
    public static void deletePath(String path) {
        java.io.File file = path == null ? null : new java.io.File(path);
        if (file != null && file.isDirectory()) {
            for (String name : file.list()) deletePath(new java.io.File(file, name).getPath());
        }
        if (file != null) file.delete();
    }

    public static void sleep(Object owner, int millis, boolean wait) throws ConnectorException { pumpEvents(owner, millis, wait); }

    /**
     * Tells the op that sends a request where its answer holds a fault: the paths of the fault
     * message and code, the fault paths and codes on which the request is retried, how codes are
     * matched (EQUALS, ...), the form of the answer (xml or json), and, where given, the paths of
     * a warning's message and code. They are set as the inputs faultmessagepath#, faultcodepath#,
     * retrypath#, retrycode#, retrymatch, warningmessagepath, warningcodepath and responsetype.
     */
    public static void configureFaultHandling(DatabaseObject row, String[] messagePaths, String[] codePaths, String[] retryPaths,
            String[] retryCodes, String match, String warningMessagePath, String warningCodePath, String responseType) {
        String[] names = {"faultmessagepath", "faultcodepath", "retrypath", "retrycode"};
        String[][] lists = {messagePaths, codePaths, retryPaths, retryCodes};
        for (int i = 0; i < names.length; i++) {
            row.removeValue(names[i]);
            for (int j = 0; lists[i] != null && j < lists[i].length; j++) row.addValue(names[i], lists[i][j]);
        }
        row.putValue("retrymatch", match);
        row.putValue("warningmessagepath", warningMessagePath);
        row.putValue("warningcodepath", warningCodePath);
        row.putValue("responsetype", responseType);
    }

    public static String defaultIfNull(String value, String other) { return valueOrDefault(value, other); }
    public static boolean hasText(String text) { return !isBlank(text); }
    public static void waitOn(Object lock, int millis) throws ConnectorException { pumpEvents(lock, millis, true); }

    /** The full stack trace of an exception, as text. */
    public static String stackTraceOf(Exception e) {
        java.io.StringWriter text = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }

    /** A text encoded for a URL query (UTF-8, a space as '+'). */
    public static String urlEncode(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The text of a file, read as UTF-8. */
    public static String readFile(String path) throws ConnectorException {
        return new String(readFile(null, path), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Opens a file for reading (a bulk query reads the result files its workers saved). */
    public static java.io.InputStream openFile(InputRecord context, String path) throws ConnectorException {
        try {
            return new java.io.FileInputStream(path);
        } catch (java.io.IOException e) {
            throw new ConnectorException("FileException", "Unable to open the file " + path + ": " + e.getMessage(), e);
        }
    }

    /** Deletes a file; false when it could not be deleted. */
    public static boolean deleteFile(String path) { return new java.io.File(path).delete(); }

    /** The first value unless it is null. */
    public static String coalesce(String value, String other) { return valueOrDefault(value, other); }
    public static String nullToDefault(String value, String other) { return valueOrDefault(value, other); }
    public static boolean textEquals(String a, String b) { return equalsIgnoreCase(a, b); }
    public static boolean isTrue(String value, boolean defaultValue) { return toBoolean(value, defaultValue); }
    public static String exceptionMessage(Exception e) { return getErrorMessage(e); }
    public static String getExceptionMessage(Exception e) { return getErrorMessage(e); }
    public static String errorText(Exception e) { return getErrorMessage(e); }
    public static String toLower(String text) { return text == null ? null : text.toLowerCase(); }

    /** The position of a text in an array, ignoring case; -1 when absent. */
    public static int indexOf(String[] items, String text) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (equalsIgnoreCase(items[i], text)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean arrayContains(String[] items, String text, boolean ignoreCase) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (ignoreCase ? equalsIgnoreCase(items[i], text) : text.equals(items[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean contains(String text, String part, boolean ignoreCase) {
        return text != null && (ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part));
    }

    /** Splits at a separator, trimming each part; skipEmpty drops the empty parts. Null gives none. */
    public static String[] split(String text, boolean skipEmpty, String separator) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        if (text != null) {
            for (String p : text.split(java.util.regex.Pattern.quote(separator), -1)) {
                if (!skipEmpty || p.trim().length() > 0) {
                    parts.add(p.trim());
                }
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    public static String[] split(String text, boolean skipEmpty, char separator) {
        return split(text, skipEmpty, String.valueOf(separator));
    }

    /** The keys of a map, sorted ignoring case, ascending or not. */
    public static String[] sortedKeys(java.util.Map<String, String> map, boolean ascending) {
        String[] keys = map.keySet().toArray(new String[map.size()]);
        java.util.Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
        if (!ascending) {
            java.util.Collections.reverse(java.util.Arrays.asList(keys));
        }
        return keys;
    }

    public static java.util.Enumeration keys(java.util.Map map) {
        return java.util.Collections.enumeration(new java.util.ArrayList(map.keySet()));
    }

    public static void addAll(java.util.List<String> target, String[] items) {
        java.util.Collections.addAll(target, items);
    }

    public static boolean isInstanceOf(Object value, Class type) {
        return type.isInstance(value);
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static String formatInt(int value) { return intToString(value); }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    public static boolean sameText(String a, String b) { return equalsIgnoreCase(a, b); }
    public static String errorMessage(Exception e) { return getErrorMessage(e); }

    public static String firstNonEmpty(String first, String second) { return isNullOrEmpty(first) ? second : first; }

    public static String booleanToString(Boolean value) { return value == null ? null : value.toString(); }

    public static String bytesToString(byte[] data) { return new String(data, java.nio.charset.StandardCharsets.UTF_8); }
    public static String bytesToString(byte[] data, String charset) { return new String(data, java.nio.charset.Charset.forName(charset)); }

    public static String getMessage(Exception e) { return getErrorMessage(e); }

    public static int toInt(Object value, int defaultValue) { return parseInt(value == null ? null : value.toString(), defaultValue); }

    /**
     * The name a formatter or function goes by: the name of its class, or of the nearest concrete
     * superclass whose name ends so, less "Function" or "Formatter", in lower case
     * (RegexMatchFormatter gives regexmatch).
     */
    public static String getFormatterName(Object function) {
        for (Class c = function.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getSimpleName();
            if ((name.endsWith("Function") || name.endsWith("Formatter")) && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                return name.substring(0, name.length() - (name.endsWith("Function") ? 8 : 9)).toLowerCase();
            }
        }
        return function.getClass().getSimpleName().toLowerCase();
    }

    public static String getName(Object function) { return getFormatterName(function); }
    public static String nameOf(Object function) { return getFormatterName(function); }
    public static String getTypeName(Object function) { return getFormatterName(function); }

    /** HTML text: &amp;, &lt;, &gt;, quotes and apostrophes as entities, spaces as &amp;nbsp; when escapeSpaces holds. */
    public static String htmlEncode(String text, boolean escapeSpaces) {
        String out = escapeXml(text).replace("&apos;", "&#39;");
        return escapeSpaces ? out.replace(" ", "&nbsp;") : out;
    }

    /** A file path from a path or a file: URI. */
    public static String toLocalPath(String path) {
        return path.regionMatches(true, 0, "file:", 0, 5) ? new java.io.File(java.net.URI.create(path)).getPath() : path;
    }

    public static double parseDouble(String value, double defaultValue) { return toDouble(value, defaultValue); }
    public static String formatDouble(double value) { return String.valueOf(value); }
    public static String doubleToString(double value) { return formatDouble(value); }

    /** The values joined by the separator; a value that is a list gives its items; with skipEmpty empty values are left out. */
    public static String join(java.util.List values, String separator, boolean skipEmpty) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (Object v : values) {
            String text = v instanceof java.util.List ? join((java.util.List) v, separator, skipEmpty) : v == null ? "" : v.toString();
            if (!skipEmpty || !text.isEmpty()) texts.add(text);
        }
        return String.join(separator, texts);
    }

    /**
     * Copies every column (all its values) of one row into another; with keepExisting a column the
     * target already holds is left as it is.
     */
    public static void copyValues(DatabaseObject source, DatabaseObject target, boolean keepExisting) {
        for (String name : source.getFieldNames()) {
            if (keepExisting && target.getCount(name) > 0) continue;
            java.util.Vector values = new java.util.Vector();
            for (int i = 0; i < source.getCount(name); i++) values.add(source.getValue(name, i));
            target.setAttribute(name, values.size() == 1 ? values.get(0) : values);
        }
    }

    public static void copyFields(DatabaseObject source, DatabaseObject target, boolean keepExisting) { copyValues(source, target, keepExisting); }

    public static String combinePath(String folder, String name) { return isNullOrEmpty(folder) ? name : new java.io.File(folder, name).getPath(); }

    public static boolean directoryExists(String path) { return path != null && new java.io.File(path).isDirectory(); }

    public static boolean fileExists(String path) { return path != null && new java.io.File(path).isFile(); }

    /**
     * Writes text (as UTF-8) or bytes to a file, replacing it or appending to it.
     */
    public static void writeFile(InputRecord context, Object content, String path, boolean append) throws ConnectorException {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path, append)) {
            out.write(content instanceof byte[] ? (byte[]) content : String.valueOf(content).getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            throw new ConnectorException("FileException", "Unable to write the file " + path + ": " + e.getMessage(), e);
        }
    }

    public static void writeFile(String text, String path) throws ConnectorException { writeFile(null, text, path, false); }

    /** The UTF-8 bytes of a text. */
    public static byte[] encode(String text) { return text.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

    public static byte[] getBytes(String text) { return text == null ? new byte[0] : encode(text); }
    public static byte[] toBytes(String text, String charset) { return text.getBytes(java.nio.charset.Charset.forName(charset)); }
    public static byte[] getBytes(String text, String charset) { return toBytes(text, charset); }

    /** A generated script with the platform's line ends. */
    public static String formatScript(String script) { return script.replace("\n", System.lineSeparator()); }

    /**
     * Text for an XML attribute or element: &amp;, &lt; and &gt; as entities, quotes and apostrophes
     * too when encodeQuotes holds, and spaces as "_" when encodeSpaces holds.
     */
    public static String escapeXml(String text, boolean encodeSpaces, boolean encodeQuotes) {
        if (text == null) return "";
        String out = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        if (encodeQuotes) out = out.replace("\"", "&quot;").replace("'", "&apos;");
        return encodeSpaces ? out.replace(' ', '_') : out;
    }

    public static String encodeName(String name, boolean encodeSpaces, boolean encodeQuotes) { return escapeXml(name, encodeSpaces, encodeQuotes); }

    public static String encodeValue(String text) { return escapeXml(text); }
    public static String encodeText(String text) { return escapeXml(text); }

    public static String replace(String text, String from, String to) { return text == null ? null : text.replace(from, to); }

    /**
     * The parts of a text between the separators; empty parts at the end are dropped.
     */
    public static String[] split(String text, String separator) {
        return isNullOrEmpty(text) ? new String[0] : text.split(java.util.regex.Pattern.quote(separator));
    }

    public static String[] split(String text, char separator) { return split(text, String.valueOf(separator)); }

    /** The non-empty parts of a text between the separators. */
    public static String[] tokenize(String text, String separator) {
        java.util.Vector<String> parts = new java.util.Vector<String>();
        for (String part : split(text, separator)) if (part.length() > 0) parts.add(part);
        return parts.toArray(new String[parts.size()]);
    }

    public static String[] toArray(java.util.List<String> items) { return items.toArray(new String[items.size()]); }

    public static String toBase64(byte[] data) { return java.util.Base64.getEncoder().encodeToString(data); }

    public static String encodeBase64(byte[] data) { return toBase64(data); }

    /** The bytes of base64 text, line breaks allowed. */
    public static byte[] decodeBase64(byte[] text) { return java.util.Base64.getMimeDecoder().decode(text); }
    public static byte[] decodeBase64(String text) { return decodeBase64(encode(text)); }


    public static String format(String template, Object... args) { return formatMessage(template, args); }

    public static java.util.Vector toVector(Object[] items) { return new java.util.Vector(java.util.Arrays.asList(items)); }

    /**
     * Text in XML form made plain: the entities &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and
     * character references are replaced by their characters.
     */
    public static String decodeText(String text) {
        if (text == null || text.indexOf('&') < 0) return text;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&(lt|gt|amp|quot|apos|#x[0-9a-fA-F]+|#[0-9]+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
                    : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    /**
     * True for null and for a value whose text is empty or only white space.
     */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().length() == 0;
    }

    /**
     * The first of two values that is not blank, as text; null when both are.
     */
    public static String firstNonBlank(Object first, Object second) {
        return !isBlank(first) ? first.toString() : isBlank(second) ? null : second.toString();
    }

    /**
     * "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false (ignoring case);
     * any other value gives the default.
     */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        String text = value == null ? "" : value.toString().trim().toLowerCase();
        if (text.equals("true") || text.equals("yes") || text.equals("on") || text.equals("1")) return true;
        if (text.equals("false") || text.equals("no") || text.equals("off") || text.equals("0")) return false;
        return defaultValue;
    }

    public static boolean parseBoolean(Object value, boolean defaultValue) { return toBoolean(value, defaultValue); }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static int parseInt(Object value) { return parseInt(value == null ? null : value.toString(), 0); }

    public static boolean isEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsValue(String a, String b) { return equalsIgnoreCase(a, b); }
    public static boolean isSameValue(String a, String b) { return equalsIgnoreCase(a, b); }

    /**
     * The text with every match of a regular expression replaced; null stays null.
     */
    public static String replaceAll(Object text, String regex, String replacement) {
        return text == null ? null : text.toString().replaceAll(regex, replacement);
    }

    /**
     * True when the text holds the part (a path such as "/services/soap"), ignoring case if asked.
     */
    public static boolean containsPath(String text, String part, boolean ignoreCase) {
        if (text == null || part == null) return false;
        return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
    }

    /**
     * Fills the {0}, {1} ... of a template; a quote in the template stays a quote.
     */
    public static String formatMessage(String template, Object... args) {
        return java.text.MessageFormat.format(template.replace("'", "''"), args);
    }

    /**
     * The text with &amp;, &lt;, &gt;, quotes and apostrophes written as XML entities; null gives "".
     */
    public static String escapeXml(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            out.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : c == '\'' ? "&apos;" : String.valueOf(c));
        }
        return out.toString();
    }

    public static String escapeValue(String text) { return escapeXml(text); }

    /**
     * Writes the text as the inside of a JSON string: quotes, backslashes and control characters
     * escaped, and every character past ASCII as a Unicode escape when asciiOnly holds.
     */
    public static void appendEscaped(String text, boolean asciiOnly, StringBuilder out) {
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else if (c < 0x20 || asciiOnly && c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
    }

    /**
     * An XML element name with each character that may not stand in a name replaced by "_".
     */
    public static String escapeName(String name) {
        return name == null ? "" : name.replaceAll("[^\\w.:-]", "_");
    }

    /**
     * The names sorted ignoring case, so the fields of a record are written in a stable order.
     */
    public static String[] prefixAll(String[] names) {
        String[] sorted = names.clone();
        java.util.Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * The bytes of a file.
     */
    public static byte[] readFile(InputRecord context, String path) throws ConnectorException {
        try {
            return java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
        } catch (java.io.IOException e) {
            throw new ConnectorException("FileException", "Unable to read the file " + path + ": " + e.getMessage(), e);
        }
    }

    public static byte[] readFileBytes(InputRecord context, String path) throws ConnectorException { return readFile(context, path); }

    /**
     * Lets the time pass while waiting on the service: sleeps, or only yields when wait is false.
     */
    public static void pumpEvents(Object owner, int millis, boolean wait) throws ConnectorException {
        try {
            if (wait) Thread.sleep(millis); else Thread.yield();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectorException("Interrupted", "The wait was interrupted.", e);
        }
    }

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

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /** 16 random bytes as URL-safe text (22 characters of A-Z a-z 0-9 - _). */
    public static String nextRandomString() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return encodeBytes(bytes);
    }

    /** Bytes as unpadded base64url text. */
    public static String encodeBytes(Object data) { return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString((byte[]) data); }

    public static byte[] toBytes(String text) { return getBytes(text); }

    /** The bytes of base64url text, padded or not. */
    public static byte[] decodeBytes(String text) { return java.util.Base64.getUrlDecoder().decode(text); }

    public static String normalizeCase(String text) { return toLower(text); }

    public static byte[] encodeString(String text, String charset) { return toBytes(text, charset); }

    /** Bytes as lower-case hex. */
    public static String toHex(Object data) { return java.util.HexFormat.of().formatHex((byte[]) data); }

    /** The text without the double quotes around it; trimmed first when asked. */
    public static String unquote(String text, boolean trim) {
        String value = trim ? text.trim() : text;
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }
}
