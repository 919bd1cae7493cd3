/*
 * Renders and parses DDL column definitions, quoting identifiers through one shared quote format
 * whose open and close patterns also drive escaping. getColumnSpec and primaryKeyClause both pass
 * names through escapeString before quoting them. parseColumn reads a definition back from tokens.
 * convertExpression renders NEGATE with this dialect's quoting and leaves every other expression
 * to the base dialect.
 */
package AlmeVio;

public class DdlDialect extends BaseDialect {
  
  private final static QuoteFormat quoteFormat = new QuoteFormat("\"%s\"", "@{0}", true, false, true, true, false);
  
  @Override
  public String escapeString(String str, String openQuote, String closeQuote) {
    if (PlatformUtils.isEmpty(str))
      return str;
    // An empty open or close quote turns escaping off entirely, while a null one makes both quotes
    // fall back to a double quote.
    if (openQuote != null && 0 == openQuote.length() || closeQuote != null && 0 == closeQuote.length())
      return str;
    if (null == openQuote || null == closeQuote) {
      openQuote = "\"";
      closeQuote = "\"";
    }
    char qc = openQuote.charAt(0);
    char qc2 = closeQuote.charAt(0);
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      // Only the close quote's first character is doubled, so with close quote " the name a"b
      // becomes a""b.
      if (ch == qc2)
        buf.append(ch);
      buf.append(ch);
    }
    return buf.toString();
  }
  
  @Override
  public String getColumnSpec(ColumnDef col) throws Exception {
    String[] quoteStr = quoteFormat.getPatterns();
    StringBuilder buf = new StringBuilder();
    buf.append(" ").append(quoteFormat.quote(escapeString(col.name, quoteStr[0], quoteStr[1])));
    buf.append(" ").append(DdlUtils.formatType(col.typeName, col.length, col.scale));
    // A primary key column always gets NOT NULL, even when it is marked nullable.
    if (!col.nullable || col.primaryKey)
      buf.append(" NOT NULL");
    if (!col.options.equals(""))
      buf.append(" ").append(col.options);
    if (!PlatformUtils.isEmpty(col.defaultValue))
      buf.append(" DEFAULT ").append(col.defaultValue);
    return buf.toString();
  }
  
  @Override
  public ColumnDef parseColumn(SoqlTokenizer tokenizer) throws Exception {
    SoqlToken nameToken = tokenizer.next();
    ColumnDef col = new ColumnDef();
    col.name = getName(nameToken);
    TypeInfo typeInfo = DdlUtils.parseType(tokenizer, null);
    col.typeName = typeInfo.getTypeName();
    if (typeInfo.getArgs().length >= 1)
      col.length = typeInfo.getArgs()[0];
    if (typeInfo.getArgs().length >= 2)
      col.scale = typeInfo.getArgs()[1];
    // The two clauses are recognised only in the order PRIMARY KEY then NOT NULL, and each is
    // consumed only after peek shows its first word.
    SoqlToken token = tokenizer.peek();
    if (token.matches("PRIMARY")) {
      token = tokenizer.next();
      tokenizer.expect("KEY");
      col.primaryKey = true;
    }
    token = tokenizer.peek();
    if (token.matches("NOT")) {
      tokenizer.next();
      tokenizer.expect("NULL");
      col.nullable = false;
    }
    return col;
  }
  
  @Override
  public String primaryKeyClause(ColumnList<ColumnDef> columns) throws Exception {
    String[] quoteStr = quoteFormat.getPatterns();
    StringBuilder buf = new StringBuilder();
    for (ColumnDef col : columns) {
      if (col.primaryKey) {
        if (buf.length() > 0)
          buf.append(", ");
        buf.append(quoteFormat.quote(escapeString(col.name, quoteStr[0], quoteStr[1])));
      }
    }
    // With no key column the base dialect decides the clause; for key columns a and b the result
    // is PRIMARY KEY( plus both quoted names joined by comma and space, plus ).
    if (buf.length() > 0) {
      buf.insert(0, "PRIMARY KEY(");
      buf.append(")");
      return buf.toString();
    }
    else
      return super.primaryKeyClause(columns);
  }
  
  @Override
  public String convertExpression(BaseComponent expr) throws Exception {
    if (expr instanceof FunctionField) {
      FunctionField fun = (FunctionField)expr;
      String funName = fun.getName();
      if (PlatformUtils.equalsIgnoreCase(funName, "NEGATE")) {
        ExpressionRenderer renderer = ExpressionRenderer.create(this);
        renderer.setQuoteFormat(quoteFormat);
        return DdlUtils.renderFunction(fun, renderer);
      }
    }
    return super.convertExpression(expr);
  }
}
