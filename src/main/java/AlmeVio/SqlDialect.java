package AlmeVio;

/**
 * The driver's own dialect under the name the dialects built on it use, where escape is the name
 * of escapeString: a dialect that overrides escape changes how its names are escaped everywhere.
 */
public class SqlDialect extends DdlDialect {
    public String escape(String identifier, String quoteChars, String escapeChars) {
        return super.escapeString(identifier, quoteChars, escapeChars);
    }

    @Override
    public String escapeString(String identifier, String quoteChars, String escapeChars) {
        return escape(identifier, quoteChars, escapeChars);
    }
}
