package AlmeVio;

/**
 * A SQL dialect: how it quotes names and writes and reads column definitions of DDL. DdlDialect is
 * the dialect of the driver's own SQL.
 */
public abstract class BaseDialect {

    /**
     * Escapes the close quote in a name; the base dialect leaves names as they are.
     */
    public String escapeString(String str, String openQuote, String closeQuote) {
        return str;
    }

    public abstract String getColumnSpec(ColumnDef col) throws Exception;

    public abstract ColumnDef parseColumn(SoqlTokenizer tokenizer) throws Exception;

    /**
     * The PRIMARY KEY clause of a table; none unless a dialect writes one.
     */
    public String primaryKeyClause(ColumnList<ColumnDef> columns) throws Exception {
        return "";
    }

    /**
     * An expression as the dialect writes it; the base dialect writes it as the tree prints it.
     */
    public String convertExpression(BaseComponent expr) throws Exception {
        return String.valueOf(expr);
    }

    /**
     * The name a token holds (a quoted name without its quotes).
     */
    protected String getName(SoqlToken token) throws ApiException {
        if (token.type == TokenType.End) {
            throw new ApiException("SQL", "A name is missing at the end of the text.");
        }
        return token.text;
    }
}
