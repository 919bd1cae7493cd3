package AlmeVio;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LocaleValueFormatter provides formatting of values based on locale settings.
 */
class LocaleValueFormatter extends QueryRewriter
{
  private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private ExecutionContext context;

  /**
   * Creates a new LocaleValueFormatter with the given context.
   * 
   * @param ctx the context to use
   */
  LocaleValueFormatter(ExecutionContext ctx)
  {
    context = ctx;
  }

  /**
   * Formats a column reference based on locale settings.
   * 
   * @param colRef the column reference to format
   * @return the formatted column reference
   * @throws Exception if formatting fails
   */
  @Override
  protected TableReference rewriteTableReference(TableReference colRef) throws Exception
  {
      // Only literal values in the select list are reformatted; all other columns go through the
      // base transformer.
      if (clause == QueryClause.COLUMNS && colRef instanceof ColumnRef2) {
          ColumnRef2 columnRef = (ColumnRef2)colRef;
          if (columnRef.getValue() != null) {
              return (TableReference)this.formatLiteralOperand(columnRef, null);
          }
      }
      return super.rewriteTableReference(colRef);
  }

  /**
   * Formats an expression based on locale settings.
   * 
   * @param expr the expression to format
   * @return the formatted expression
   * @throws Exception if formatting fails
   */
  @Override
  protected BaseTask rewriteCriteria(BaseTask expr) throws Exception {
      if (expr instanceof ComparisonCriteria) {
          ComparisonCriteria cc = (ComparisonCriteria)expr;
          BaseComponent left = cc.getLeft();
          BaseComponent right = cc.getRight();
          // A constant on the left is rebuilt with an explicit value type (null, number, boolean
          // or string) so the later comparison keeps its kind.
          if (left instanceof ConstantValue && left.isConstant()) {
              ConstantValue conmem = (ConstantValue)left;
              if (conmem != null) {
                  ExpressionValue constantLiteral = conmem;
                  Object value = constantLiteral.value;
                  if (value == null) {
                      left = new ConstantValue(new ExpressionValue(null));
                  }
                  else if (value instanceof Number) {
                      left = new ConstantValue(ValueType.NUMBER, constantLiteral.evaluate((String)null));
                  }
                  else if (value instanceof Boolean) {
                      left = new ConstantValue(ValueType.BOOLEAN, constantLiteral.evaluate((String)null));
                  }
                  else {
                      left = new ConstantValue(ValueType.STRING, constantLiteral.evaluate((String)null));
                  }
              }
          }
          if (left instanceof ColumnRef2 && right instanceof ConstantValue) {
              right = this.formatLiteralOperand((ColumnRef2)left, (ConstantValue)right);
          }
          else if (left instanceof ConstantValue && right instanceof ColumnRef2) {
              left = this.formatLiteralOperand((ColumnRef2)right, (ConstantValue)left);
          }
          // A new condition is built only when an operand changed; otherwise the original object
          // is returned unchanged.
          if (left != cc.getLeft() || right != cc.getRight()) {
              return new ComparisonCriteria(left, cc.getOperator(), right);
          }
      }
      return super.rewriteCriteria(expr);
  }
  
  /**
   * Formats a literal operand based on locale settings.
   * 
   * @param columnRef the column reference
   * @param constant the constant value
   * @return the formatted operand
   * @throws Exception if formatting fails
   */
  private BaseComponent formatLiteralOperand(ColumnRef2 columnRef, ConstantValue constant) throws Exception
  {
      // isMember is true when the constant came from a comparison; when it is taken from the
      // column's own value, the column is rebuilt around the new constant instead.
      boolean isMember = true;
      if (constant == null) {
          if (columnRef.getValue() instanceof ConstantValue) {
              constant = (ConstantValue)columnRef.getValue();
          }
          isMember = false;
      }
      // Parameters are left alone; only inline literals are reformatted.
      if (constant != null && !constant.isParameter()) {
          ExpressionValue literal = constant;
          if (literal != null && literal.getValueType() != ValueType.NULL) {
              Object value = literal.value;
              Locale dataLocale = this.context.getLocale();
              // Literals are assumed to be written in US format, for example "1234.5", and are
              // rewritten for the connection locale, such as "1234,5" under a comma-decimal
              // locale.
              Locale originalLocale = Locale.US;
              if (value instanceof String && this.isNumberType(literal.getValueType()) && !this.isSameLocale(dataLocale, originalLocale)) {
                  final TableRef tableRef = (columnRef.getTable() == null) ? statement.getTable() : columnRef.getTable();
                  FieldTable table = (FieldTable)this.context.getTableSchemas(statement).get(tableRef.getName().toLowerCase());
                  final String data = this.reformatNumericString(table, columnRef.getColumnName(), (String)value, originalLocale, dataLocale);
                  // An unchanged string means nothing needs rebuilding, and the original operand
                  // is returned.
                  if (!((String)value).equals(data)) {
                      final ConstantValue newConstant = new ConstantValue(literal.getValueType(), data);
                      if (isMember) {
                          return newConstant;
                      }
                      if (columnRef.hasAlias()) {
                          return new ColumnRef2(columnRef.getTable(), columnRef.getColumnName(), columnRef.getAlias(), newConstant);
                      }
                      return new ColumnRef2(columnRef.getTable(), columnRef.getColumnName(), null, newConstant);
                  }
              }
          }
      }
      return isMember ? constant : columnRef;
  }
  
  /**
   * Checks if two locales are the same.
   * 
   * @param l1 first locale
   * @param l2 second locale
   * @return true if locales are the same
   */
  private boolean isSameLocale(Locale l1, Locale l2)
  {
    if (l1 == null)
      return l2 == null;

    return l1.equals(l2);
  }
  
  /**
   * Reformats a numeric string based on locale settings.
   * 
   * @param table the field table
   * @param fieldName the field name
   * @param logicalValue the logical value
   * @param origLocale original locale
   * @param used locale to use
   * @return the reformatted string
   */
  private String reformatNumericString(FieldTable table, String fieldName, String logicalValue, Locale origLocale, Locale used) {
      // Empty values and tables with no fields are returned as they are.
      if (logicalValue == null || logicalValue.length() <= 0 || table == null || table.getColumnCount() <= 0) {
          return logicalValue;
      }
      // A field missing from the table keeps this default type, which matches neither numeric
      // branch, so the value is returned unchanged.
      int column = 12;
      String inValue = logicalValue;
      if (table.getColumn(fieldName) != null) {
          try {
              column = table.getColumn(fieldName).getType();
          }
          catch (Exception bue) {
              return inValue;
          }
      }
      if (column == 8) {
          try {
              final NumberFormat origFormat = NumberFormat.getInstance(origLocale);
              // Parse failures are ignored, and the original text is kept.
              final double value = origFormat.parse(logicalValue).doubleValue();
              inValue = formatDouble(value, used);
          }
          catch (Exception ex) {}
      }
      else if (column == 3) {
          try {
              final DecimalFormat origFormat2 = (DecimalFormat)DecimalFormat.getInstance(origLocale);
              // BigDecimal parsing with unlimited fraction digits keeps decimal precision that a
              // double parse would lose.
              origFormat2.setMaximumFractionDigits(Integer.MAX_VALUE);
              origFormat2.setParseBigDecimal(true);
              final Number number = origFormat2.parse(inValue);
              inValue = formatNumber(number, used);
          }
          catch (Exception ex2) {}
      }
      return inValue;
  }

  /**
   * Checks if a value type is a number type.
   * 
   * @param valueType the value type to check
   * @return true if the type is a number
   */
  private static boolean isNumberType(ValueType valueType)
  {
    if(valueType == ValueType.NUMBER)
    {
      return true;
    }

    return false;
  }

  /**
   * Formats a double value based on locale settings.
   * 
   * @param value the double value to format
   * @param locale the locale to use
   * @return the formatted string
   */
  public static String formatDouble(double value, Locale locale)
  {
    NumberFormat numberFormat = NumberFormat.getInstance(locale);
    // Grouping is turned off so 1234567 prints without thousands separators, which could otherwise
    // read as decimal marks in other locales.
    numberFormat.setGroupingUsed(false);
    return numberFormat.format(value);
  }

  /**
   * Formats a Number value based on locale settings.
   * 
   * @param value the Number value to format
   * @param locale the locale to use
   * @return the formatted string
   */
  public static String formatNumber(final Number value, final Locale locale)
  {
    final NumberFormat numberFormat = NumberFormat.getInstance(locale);
    numberFormat.setGroupingUsed(false);
    return numberFormat.format(value);
  }

  /**
   * Formats a date value based on locale settings.
   * 
   * @param value the date value to format
   * @param locale the locale to use
   * @return the formatted string
   */
  public static String formatDate(final Date value, final Locale locale)
  {
    final ConnectorOptions conConfig = SalesforceConnectorConfig.options;
    final String[] patterns = (String[]) conConfig.get(ConnectorOption.PreferredDateFormats);
    // The first preferred date format wins; this default is used when none are configured.
    String pattern = "yyyy-MM-dd HH:mm:ss";
    if (patterns != null && patterns.length > 0) {
      pattern = patterns[0];
    }
    final SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
    return df.format(value);
  }

  /**
   * Formats a timestamp value based on locale settings.
   * 
   * @param value the timestamp value to format
   * @param locale the locale to use
   * @return the formatted string
   */
  public static String formatTimestamp(final Timestamp value, final Locale locale)
  {
    final ConnectorOptions conConfig = SalesforceConnectorConfig.options;
    final String[] patterns = (String[]) conConfig.get(ConnectorOption.PreferredDateFormats);
    String pattern = "yyyy-MM-dd HH:mm:ss";
    if (patterns != null && patterns.length > 0) {
      pattern = patterns[0];
    }
    final SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
    return df.format(value);
  }
}
