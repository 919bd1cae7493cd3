/*
 * SQL dialect that escapes an identifier by doubling its escape character and wraps it in double
 * quotes. It writes a primary-key clause from the flagged columns and falls back to the base
 * dialect when no column is flagged.
 */
package AlmeVio;

public class SqlDialectFormatter
  extends SqlDialect
{
  private static final QuoteFormat quoteFormat = new QuoteFormat("\"%s\"", "?", true, false, true, false, false);
  
  @Override
  public String escape(String identifier, String setOfQuoteChars, String escapeChars)
  {
    if (PlatformUtils.isNullOrEmpty(identifier)) {
      return identifier;
    }
    // Empty quote or escape sets turn escaping off. A null in either set resets both to the double
    // quote.
    if (((setOfQuoteChars != null) && (0 == setOfQuoteChars.length())) || ((escapeChars != null) && (0 == escapeChars.length()))) {
      return identifier;
    }
    if ((null == setOfQuoteChars) || (null == escapeChars))
    {
      setOfQuoteChars = "\"";
      escapeChars = "\"";
    }
    // Only the first escape character is used, and each occurrence is doubled: a"b becomes a""b.
    final char escapeChar = escapeChars.charAt(0);
    
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < identifier.length(); i++)
    {
      char ch = identifier.charAt(i);
      if (ch == escapeChar) {
        result.append(ch);
      }
      result.append(ch);
    }
    return result.toString();
  }
  
  @Override
  public String primaryKeyClause(ColumnList<ColumnDef> cols)
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    for (ColumnDef col : cols) {
      if (col.primaryKey)
      {
        if (s.length() > 0) {
          s.append(", ");
        }
        s.append(quote(col.name));
      }
    }
    if (s.length() > 0)
    {
      // Example: primary-key columns id and code give PRIMARY KEY("id", "code") ENABLED.
      s.insert(0, "PRIMARY KEY(");
      s.append(")");
      s.append(" ENABLED");
      return s.toString();
    }
    return super.primaryKeyClause(cols);
  }
  

  private String quote(String identifier)
  {
    return quoteFormat.quote(escape(identifier, "\"", "\""));
  }
}
