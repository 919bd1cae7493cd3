package AlmeVio;

/**
 * Reads the entries of a setting such as SSOProperties: name=value pairs separated by ';', a
 * value in double quotes may hold ';' and '=' ("" stands for one quote).
 */
public class SsoParser {
    private final String text;
    private int at;

    public SsoParser(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * The next entry, or null at the end.
     */
    public SsoEntry next() throws ConnectorException {
        while (at < text.length() && (text.charAt(at) == ';' || Character.isWhitespace(text.charAt(at)))) {
            at++;
        }
        if (at >= text.length()) {
            return null;
        }
        int start = at;
        while (at < text.length() && text.charAt(at) != '=' && text.charAt(at) != ';') {
            at++;
        }
        String name = text.substring(start, at).trim();
        if (at >= text.length() || text.charAt(at++) == ';') {
            return new SsoEntry(name, null);
        }
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
        StringBuilder value = new StringBuilder();
        if (at < text.length() && text.charAt(at) == '"') {
            for (at++; ; at++) {
                if (at >= text.length()) {
                    throw new ConnectorException("", "The value of " + name + " has no closing quote.");
                }
                if (text.charAt(at) == '"') {
                    if (at + 1 < text.length() && text.charAt(at + 1) == '"') {
                        at++;
                    } else {
                        break;
                    }
                }
                value.append(text.charAt(at));
            }
            at++;
            while (at < text.length() && text.charAt(at) != ';') {
                at++;
            }
            return new SsoEntry(name, value.toString());
        }
        start = at;
        while (at < text.length() && text.charAt(at) != ';') {
            at++;
        }
        return new SsoEntry(name, text.substring(start, at).trim());
    }
}
