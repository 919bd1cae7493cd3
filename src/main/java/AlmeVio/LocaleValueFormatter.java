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
class LocaleValueFormatter extends QueryTransformer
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
  protected TableReference transformColumn(TableReference colRef) throws Exception
  {
      // Only literal values in the select list are reformatted; all other columns go through the
      // base transformer.
      if (clause == QueryClause.COLUMNS && colRef instanceof ColumnRef2) {
          ColumnRef2 columnRef = (ColumnRef2)colRef;
          if (columnRef.getValue() != null) {
              return (TableReference)this.formatLiteralOperand(columnRef, null);
          }
      }
      return super.transformColumn(colRef);
  }

  /**
   * Formats an expression based on locale settings.
   * 
   * @param expr the expression to format
   * @return the formatted expression
   * @throws Exception if formatting fails
   */
  @Override
  protected Condition transformCondition(Condition expr) throws Exception {
      if (expr instanceof ComparisonCondition) {
          ComparisonCondition cc = (ComparisonCondition)expr;
          Operand left = cc.getLeft();
          Operand right = cc.getRight();
          // A constant on the left is rebuilt with an explicit value type (null, number, boolean
          // or string) so the later comparison keeps its kind.
          if (OperandUtils.isConstant(left)) {
              ConstantValue conmem = (ConstantValue)left;
              if (conmem != null) {
                  LiteralValue constantLiteral = conmem.getLiteral();
                  Object value = constantLiteral.getValue();
                  if (value == null) {
                      left = new ConstantValue(LiteralValue.nullValue());
                  }
                  else if (NumberUtils.isNumber(value)) {
                      left = new ConstantValue(ValueType.NUMBER, constantLiteral.format((String)null));
                  }
                  else if (value instanceof Boolean) {
                      left = new ConstantValue(ValueType.BOOLEAN, constantLiteral.format((String)null));
                  }
                  else {
                      left = new ConstantValue(ValueType.STRING, constantLiteral.format((String)null));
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
              return new ComparisonCondition(left, cc.getOperator(), cc.getModifier(), right);
          }
      }
      return expr;
  }
  
  /**
   * Formats a literal operand based on locale settings.
   * 
   * @param columnRef the column reference
   * @param constant the constant value
   * @return the formatted operand
   * @throws Exception if formatting fails
   */
  private Operand formatLiteralOperand(ColumnRef2 columnRef, ConstantValue constant) throws Exception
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
          LiteralValue literal = (constant == null) ? null : constant.getLiteral();
          if (literal != null && literal.getType() != ValueType.NULL) {
              Object value = literal.getValue();
              Locale dataLocale = this.context.getConnection().getLocale();
              // Literals are assumed to be written in US format, for example "1234.5", and are
              // rewritten for the connection locale, such as "1234,5" under a comma-decimal
              // locale.
              Locale originalLocale = Locale.US;
              if (value instanceof String && this.isNumberType(literal.getType()) && !this.isSameLocale(dataLocale, originalLocale)) {
                  final TableRef tableRef = statement.resolveTable((columnRef.getTable() == null) ? null : columnRef.getTable().getName());
                  FieldTable table = (FieldTable)this.context.getTableSchemas(statement).get(tableRef.getName().toLowerCase());
                  final String data = this.reformatNumericString(table, columnRef.getColumnName(), (String)value, originalLocale, dataLocale);
                  // An unchanged string means nothing needs rebuilding, and the original operand
                  // is returned.
                  if (!((String)value).equals(data)) {
                      final ConstantValue newConstant = new ConstantValue(null, new LiteralValue(literal.getType(), data, dataLocale));
                      if (isMember) {
                          return newConstant;
                      }
                      if (columnRef.hasAlias()) {
                          return new ColumnRef2(columnRef.getTable(), columnRef.getColumnName(), columnRef.getAlias(), newConstant);
                      }
                      return new ColumnRef2(columnRef.getTable(), columnRef.getColumnName(), newConstant);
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
      if (logicalValue == null || logicalValue.length() <= 0 || table == null || table.getFieldCount() <= 0) {
          return logicalValue;
      }
      // A field missing from the table keeps this default type, which matches neither numeric
      // branch, so the value is returned unchanged.
      int column = 12;
      String inValue = logicalValue;
      if (table.hasField(fieldName)) {
          try {
              column = table.getFieldType(fieldName);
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
    final SalesforceConnectorConfig conConfig = SalesforceConnectorConfig.options;
    final String[] patterns = conConfig.getValues(ConnectorOption.PreferredDateFormats);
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
    final SalesforceConnectorConfig conConfig = SalesforceConnectorConfig.options;
    final String[] patterns = conConfig.getValues(ConnectorOption.PreferredDateFormats);
    String pattern = "yyyy-MM-dd HH:mm:ss";
    if (patterns != null && patterns.length > 0) {
      pattern = patterns[0];
    }
    final SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
    return df.format(value);
  }
}
