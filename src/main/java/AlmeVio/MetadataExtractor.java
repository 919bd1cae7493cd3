package AlmeVio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Finds the records of a JSON answer by a path such as "/json/reportExtendedMetadata/detailColumnInfo/*"
 * ("json" is the root, "*" any member; a member holding an array matches each element) and hands
 * each one, as the current row of the context, to a RecordHandler. A record's columns are its
 * members that hold plain values; the name of the member it was found under is kept as the
 * row's "json:repeatelementname" attribute.
 */
public class MetadataExtractor {
    private final InputRecord record;
    private RecordHandler listener;
    private boolean headerEnabled;
    private boolean trimValues = true;
    private boolean skipEmpty = true;
    private boolean collectColumns = true;

    public MetadataExtractor(InputRecord record) {
        this.record = record;
    }

    /**
     * With true, each row is told the name of the member it was found under.
     */
    public void setHeaderEnabled(boolean enabled) {
        headerEnabled = enabled;
    }

    public void setTrimValues(boolean trim) {
        trimValues = trim;
    }

    /**
     * With true, members holding an empty text give no column.
     */
    public void setSkipEmpty(boolean skip) {
        skipEmpty = skip;
    }

    /**
     * With true, a record's plain members are its columns; else a record found at a plain value
     * gives one column "_" only.
     */
    public void setCollectColumns(boolean collect) {
        collectColumns = collect;
    }

    public void setListener(RecordHandler listener) {
        this.listener = listener;
    }

    /**
     * Parses the text and hands each record found at the path to the listener.
     */
    public void extract(String json, String path) throws ApiException {
        String[] steps = path.replaceFirst("^/", "").split("/");
        if (steps.length == 0 || !steps[0].equals("json")) {
            throw new ApiException("JsonException", "The path " + path + " does not start at /json.");
        }
        walk(parseJson(json), null, steps, 1);
    }

    private void walk(Object node, String name, String[] steps, int step) throws ApiException {
        if (node instanceof Vector) {
            for (Object element : (Vector) node) {
                walk(element, name, steps, step);
            }
        } else if (step == steps.length) {
            emit(node, name);
        } else if (node instanceof Map) {
            for (Map.Entry<String, Object> member : ((Map<String, Object>) node).entrySet()) {
                if (steps[step].equals("*") || steps[step].equals(member.getKey())) {
                    walk(member.getValue(), member.getKey(), steps, step + 1);
                }
            }
        }
    }

    private void emit(Object node, String name) throws ApiException {
        DatabaseObject row = new DatabaseObject();
        if (node instanceof Map && collectColumns) {
            for (Map.Entry<String, Object> member : ((Map<String, Object>) node).entrySet()) {
                if (!(member.getValue() instanceof Map) && !(member.getValue() instanceof Vector)) {
                    put(row, member.getKey(), (String) member.getValue());
                }
            }
        } else if (!(node instanceof Map)) {
            put(row, "_", (String) node);
        }
        if (headerEnabled) {
            row.setAttribute("json:repeatelementname", name);
        }
        ((RequestContext) record).setCurrentRow(row);
        listener.collectRowErrors(record);
    }

    private void put(DatabaseObject row, String name, String value) {
        if (value != null && trimValues) {
            value = value.trim();
        }
        if (!(skipEmpty && (value == null || value.length() == 0))) {
            row.putValue(name, value);
        }
    }

    /**
     * Reads JSON text into nested maps (members in order), Vectors (arrays) and Strings (every
     * plain value as its text; null for null).
     */
    public static Object parseJson(String json) throws ApiException {
        int[] at = { 0 };
        Object value = value(json, at);
        if (skip(json, at) < json.length()) {
            throw syntax(at);
        }
        return value;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static Object value(String s, int[] at) throws ApiException {
        if (skip(s, at) >= s.length()) {
            throw syntax(at);
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> members = new LinkedHashMap<String, Object>();
            Vector<Object> elements = new Vector<Object>();
            at[0]++;
            if (skip(s, at) < s.length() && s.charAt(at[0]) == (object ? '}' : ']')) {
                at[0]++;
            } else {
                while (true) {
                    if (object) {
                        Object key = value(s, at);
                        if (skip(s, at) >= s.length() || s.charAt(at[0]++) != ':') {
                            throw syntax(at);
                        }
                        members.put(String.valueOf(key), value(s, at));
                    } else {
                        elements.add(value(s, at));
                    }
                    char next = skip(s, at) < s.length() ? s.charAt(at[0]++) : 0;
                    if (next == (object ? '}' : ']')) {
                        break;
                    }
                    if (next != ',') {
                        throw syntax(at);
                    }
                }
            }
            return object ? members : elements;
        }
        if (c == '"') {
            StringBuilder text = new StringBuilder();
            for (at[0]++; at[0] < s.length() && s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch == '\\' && at[0] + 1 < s.length()) {
                    ch = s.charAt(++at[0]);
                    if (ch == 'u' && at[0] + 4 < s.length()) {
                        ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else {
                        int known = "bfnrt".indexOf(ch);
                        ch = known < 0 ? ch : "\b\f\n\r\t".charAt(known);
                    }
                }
                text.append(ch);
            }
            if (at[0]++ >= s.length()) {
                throw syntax(at);
            }
            return text.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String literal = s.substring(start, at[0]);
        if (literal.length() == 0) {
            throw syntax(at);
        }
        return literal.equals("null") ? null : literal;
    }

    private static ApiException syntax(int[] at) {
        return new ApiException("JsonException", "The JSON text is not valid at position " + at[0] + ".");
    }
}
