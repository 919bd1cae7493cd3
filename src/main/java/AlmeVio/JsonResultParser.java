package AlmeVio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads a JSON answer into rows. The path names the part to read ("/json" is the whole text,
 * "/json/records" a member of it); an object there gives one row, an array one row per element.
 * A row's columns are the object's members, nested objects' members named parent_member; arrays
 * are kept as their JSON text unless flattened (name_1_member ...). Each row is made the
 * context's current row and handed to the row handler's collectRowErrors, or committed when rows
 * are pushed and no handler is set.
 */
public class JsonResultParser {
    private final RequestContext context;
    private boolean pushRows;
    private ActionHandler rowHandler;
    private boolean includeRawData;
    private boolean flattenArrays;
    private String format = "json";
    private String text;
    private int pos;

    public JsonResultParser(RequestContext context) {
        this.context = context;
    }

    public void setPushRows(boolean pushRows) {
        this.pushRows = pushRows;
    }

    public void setRowHandler(ActionHandler rowHandler) {
        this.rowHandler = rowHandler;
    }

    /**
     * Also keeps each record's JSON text, in the column "json".
     */
    public void setIncludeRawData(boolean includeRawData) {
        this.includeRawData = includeRawData;
    }

    public void setFlattenArrays(boolean flattenArrays) {
        this.flattenArrays = flattenArrays;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void parse(String json, String path) throws ApiException {
        for (DatabaseObject row : toRows(json, path)) {
            context.setCurrentRow(row);
            if (rowHandler != null) {
                rowHandler.collectRowErrors(context);
            } else if (pushRows) {
                context.acceptRow();
            }
        }
    }

    /**
     * The rows of the part of the text at the path.
     */
    Vector<DatabaseObject> toRows(String json, String path) throws ApiException {
        if (!"json".equalsIgnoreCase(format)) {
            throw new ApiException("JsonException", "The format " + format + " cannot be read as JSON.");
        }
        text = json == null ? "" : json;
        pos = 0;
        Object node = value();
        for (String step : path.split("/")) {
            if (step.length() > 0 && !step.equals("json")) {
                node = node instanceof Map ? ((Map) node).get(step) : null;
            }
        }
        Vector<DatabaseObject> rows = new Vector<DatabaseObject>();
        Vector items = node instanceof Vector ? (Vector) node : new Vector();
        if (node instanceof Map) {
            items.add(node);
        }
        for (Object item : items) {
            DatabaseObject row = new DatabaseObject();
            if (item instanceof Map) {
                flatten(row, "", (Map) item);
            } else {
                row.putValue("value", item == null ? null : item.toString());
            }
            if (includeRawData) {
                row.putValue("json", write(item));
            }
            rows.add(row);
        }
        return rows;
    }

    private void flatten(DatabaseObject row, String prefix, Map object) {
        for (Object key : object.keySet()) {
            Object value = object.get(key);
            String name = prefix + key;
            if (value instanceof Map) {
                flatten(row, name + "_", (Map) value);
            } else if (value instanceof Vector && flattenArrays) {
                Vector list = (Vector) value;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof Map) {
                        flatten(row, name + "_" + (i + 1) + "_", (Map) list.get(i));
                    } else {
                        row.putValue(name + "_" + (i + 1), list.get(i) == null ? null : list.get(i).toString());
                    }
                }
            } else {
                row.putValue(name, value instanceof Vector ? write(value) : value == null ? null : value.toString());
            }
        }
    }

    /**
     * A value as JSON text.
     */
    static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Object key : ((Map) value).keySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(key.toString())).append(':').append(write(((Map) value).get(key)));
            }
            return sb.append('}').toString();
        }
        if (value instanceof Vector) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (Vector) value) {
                sb.append(sb.length() > 1 ? "," : "").append(write(item));
            }
            return sb.append(']').toString();
        }
        return value == null ? "null" : value instanceof String ? quote((String) value) : value.toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Reads the value at the current position: a Map, a Vector, a String, a number or boolean as
     * its text (so "true", "12.5"), or null.
     */
    private Object value() throws ApiException {
        skip();
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        if (c == '{') {
            Map<String, Object> object = new LinkedHashMap<String, Object>();
            pos++;
            skip();
            if (peek('}')) {
                return object;
            }
            do {
                skip();
                String key = (String) value();
                skip();
                expect(':');
                object.put(key, value());
                skip();
            } while (peek(','));
            expect('}');
            return object;
        }
        if (c == '[') {
            Vector<Object> list = new Vector<Object>();
            pos++;
            skip();
            if (peek(']')) {
                return list;
            }
            do {
                list.add(value());
                skip();
            } while (peek(','));
            expect(']');
            return list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (pos++; pos < text.length() && text.charAt(pos) != '"'; pos++) {
                char ch = text.charAt(pos);
                if (ch == '\\' && pos + 1 < text.length()) {
                    char e = text.charAt(++pos);
                    if (e == 'u' && pos + 4 < text.length()) {
                        sb.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
                        pos += 4;
                    } else {
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    sb.append(ch);
                }
            }
            expect('"');
            return sb.toString();
        }
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.length() == 0) {
            throw error();
        }
        return word.equals("null") ? null : word;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean peek(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws ApiException {
        if (!peek(c)) {
            throw error();
        }
    }

    private ApiException error() {
        return new ApiException("JsonException", "The answer is not valid JSON at position " + pos + ": " + text);
    }
}
