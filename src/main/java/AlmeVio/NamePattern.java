package AlmeVio;

/**
 * An attribute name pattern such as "new:*" or "!ssl:status": an optional namespace before the
 * colon, a name that may hold * and ? wildcards, and a leading ! that negates the match.
 */
public class NamePattern {
    public String namespace;
    public String name;
    public boolean wildcard;
    public boolean negated;

    public NamePattern(String pattern) {
        if (pattern.startsWith("!")) {
            negated = true;
            pattern = pattern.substring(1);
        }
        int colon = pattern.indexOf(':');
        if (colon >= 0) {
            namespace = pattern.substring(0, colon);
            pattern = pattern.substring(colon + 1);
        }
        name = pattern;
        wildcard = pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0;
    }
}
