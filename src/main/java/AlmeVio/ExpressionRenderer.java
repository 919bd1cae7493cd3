package AlmeVio;

/**
 * Writes an expression in a dialect: columns quoted by its QuoteFormat, NEGATE(x) as -x, other
 * functions as NAME(arguments), anything else as the dialect converts it.
 */
public class ExpressionRenderer {
    private final BaseDialect dialect;
    private QuoteFormat quoteFormat;

    private ExpressionRenderer(BaseDialect dialect) {
        this.dialect = dialect;
    }

    public static ExpressionRenderer create(DdlDialect dialect) {
        return new ExpressionRenderer(dialect);
    }

    public void setQuoteFormat(QuoteFormat quoteFormat) {
        this.quoteFormat = quoteFormat;
    }

    public String render(BaseComponent expr) throws Exception {
        if (expr instanceof FunctionField) {
            FunctionField function = (FunctionField) expr;
            StringBuilder text = new StringBuilder();
            for (Object argument : function.getArguments()) {
                text.append(text.length() > 0 ? ", " : "").append(render((BaseComponent) argument));
            }
            return function.getName().equalsIgnoreCase("NEGATE") ? "-" + text : function.getName() + "(" + text + ")";
        }
        if (expr instanceof ColumnRef && quoteFormat != null) {
            String[] quotes = quoteFormat.getPatterns();
            return quoteFormat.quote(dialect.escapeString(((ColumnRef) expr).getColumnName(), quotes[0], quotes[1]));
        }
        return dialect.convertExpression(expr);
    }
}
