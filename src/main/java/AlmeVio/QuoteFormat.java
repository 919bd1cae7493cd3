package AlmeVio;

/**
 * How a dialect quotes a name: a pattern such as "\"%s\"" (in double quotes). The parameter
 * pattern and the flags that follow it are the dialect's other writing rules, which only the name
 * quoting reads.
 */
public class QuoteFormat {
    private final String namePattern;

    public QuoteFormat(String namePattern, String parameterPattern, boolean quoteAll, boolean upperCase,
            boolean escapeQuotes, boolean quoteKeywords, boolean quoteParameters) {
        this.namePattern = namePattern;
    }

    /**
     * The open and close quote around a name.
     */
    public String[] getPatterns() {
        int at = namePattern.indexOf("%s");
        return new String[] { namePattern.substring(0, at), namePattern.substring(at + 2) };
    }

    public String quote(String name) {
        return String.format(namePattern, name);
    }
}
