package AlmeVio;

import java.util.Hashtable;

/**
 * Works on a copy of a SELECT for the select rewriters. Made with a table map, it records each
 * table the query reads (main table and joins) under its lower-case name. Made with a column and
 * value(s), it narrows the query to them: the = or IN condition on the column becomes "column =
 * value", or "column IN (values)" for comma-separated values.
 */
public class SelectSplitter {
  private Hashtable<String, TableMetadata2> tables;
  private String column;
  private String value;

  public SelectSplitter(Hashtable<String, TableMetadata2> tables) {
    this.tables = tables;
  }

  public SelectSplitter(String column, String value, int limit) {
    this.column = column;
    this.value = value;
  }

  public void applyTo(SelectStatement select) {
    if (tables != null) {
      tables.put(select.getTable().getName().toLowerCase(), new TableMetadata2(select.getTable()));
      for (JoinClause j : select.getJoins()) {
        tables.put(j.getTable().getName().toLowerCase(), new TableMetadata2(j.getTable()));
      }
    } else if (select.where != null) {
      select.where = narrow(select.where);
    }
  }

  private BaseTask narrow(BaseTask c) {
    if (c instanceof AndOrCondition && ((AndOrCondition) c).getOperator() == LogicalOp.And) {
      AndOrCondition a = (AndOrCondition) c;
      return new AndOrCondition(narrow((BaseTask) a.getLeft()), LogicalOp.And, narrow((BaseTask) a.getRight()));
    }
    if (c instanceof ComparisonCriteria) {
      ComparisonCriteria cmp = (ComparisonCriteria) c;
      BaseComponent l = cmp.getLeft();
      if ((cmp.getOperator() == CompareOp.EQUAL || cmp.getOperator() == CompareOp.IN) && l instanceof TableReference
          && column.equalsIgnoreCase(l.getColumnName())) {
        String[] parts = value.split(",");
        if (parts.length == 1) {
          return new ComparisonCriteria(l, CompareOp.EQUAL, new ConstantValue(ValueType.STRING, value));
        }
        ColumnList<BaseComponent> list = new ColumnList<BaseComponent>();
        for (String p : parts) {
          list.add(new ConstantValue(ValueType.STRING, p));
        }
        return new ComparisonCriteria(l, CompareOp.IN, new ValueList(list));
      }
    }
    return c;
  }
}
