package AlmeVio;

/**
 * Gathers written text and, at the end of a line, reads it as one JSON document whose events go
 * to the handler: onStartDocument, then for each member onStartElement(name), its content and
 * onEndElement(name), then onEndDocument. The items of an array are its member's content, with no
 * element of their own. A plain value arrives through onText as written in the JSON: a string
 * within its double quotes (its escapes decoded), any other value as it stands. When validating
 * (the default), faulty JSON raises an error; otherwise the reading stops quietly at the fault.
 */
public class TextWriterBase {
    private BulkQueryHandler handler;
    private boolean validate = true;
    private final StringBuilder text = new StringBuilder();

    public TextWriterBase(BulkQueryHandler consumer) {
        handler = consumer;
    }

    public void setHandler(BulkQueryHandler handler) {
        this.handler = handler;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void setStrict(boolean strict) {
        setValidate(strict);
    }

    public void write(String value) {
        if (value != null) {
            text.append(value);
        }
    }

    /**
     * Reads the text written so far as one document and starts a new one.
     */
    public void endLine() throws ApiException {
        String json = text.toString();
        text.setLength(0);
        if (handler == null) {
            return;
        }
        int[] at = {0};
        handler.onStartDocument();
        try {
            value(json, at, null);
            if (skip(json, at) < json.length()) {
                throw syntax(at);
            }
        } catch (ApiException e) {
            if (validate) {
                throw e;
            }
        }
        handler.onEndDocument();
    }

    /**
     * Reads one value; a member's value (name not null) is wrapped in its element's events.
     */
    private void value(String s, int[] at, String name) throws ApiException {
        if (skip(s, at) >= s.length()) {
            throw syntax(at);
        }
        if (name != null) {
            handler.onStartElement(name);
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            at[0]++;
            if (skip(s, at) < s.length() && s.charAt(at[0]) == close) {
                at[0]++;
            } else {
                for (char next = ','; next != close; next = s.charAt(at[0]++)) {
                    if (next != ',') {
                        throw syntax(at);
                    }
                    String member = null;
                    if (c == '{') {
                        member = string(s, at);
                        if (skip(s, at) >= s.length() || s.charAt(at[0]++) != ':') {
                            throw syntax(at);
                        }
                    }
                    value(s, at, member);
                    if (skip(s, at) >= s.length()) {
                        throw syntax(at);
                    }
                }
            }
        } else if (c == '"') {
            handler.onText('"' + string(s, at) + '"');
        } else {
            int start = at[0];
            while (at[0] < s.length() && ",:}] \t\r\n".indexOf(s.charAt(at[0])) < 0) {
                at[0]++;
            }
            handler.onText(s.substring(start, at[0]));
        }
        if (name != null) {
            handler.onEndElement(name);
        }
    }

    /**
     * Reads a quoted string at the position, its escapes decoded.
     */
    private static String string(String s, int[] at) throws ApiException {
        if (skip(s, at) >= s.length() || s.charAt(at[0]) != '"') {
            throw syntax(at);
        }
        StringBuilder out = new StringBuilder();
        for (at[0]++; at[0] < s.length(); at[0]++) {
            char c = s.charAt(at[0]);
            if (c == '"') {
                at[0]++;
                return out.toString();
            }
            if (c == '\\' && ++at[0] < s.length()) {
                c = s.charAt(at[0]);
                int i = "bfnrt".indexOf(c);
                if (c == 'u' && at[0] + 4 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                    at[0] += 4;
                } else if (i >= 0) {
                    c = "\b\f\n\r\t".charAt(i);
                }
            }
            out.append(c);
        }
        throw syntax(at);
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static ApiException syntax(int[] at) {
        return new ApiException("JsonException", "The text is not valid JSON at position " + at[0] + ".");
    }
}
