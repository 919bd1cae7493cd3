package AlmeVio;

/**
 * The tables a source of rows reads: a statement's FROM and joined tables, or the table itself.
 */
class ColumnListFactory {
  static ColumnList columnsFor(Object source) {
    ColumnList tables = new ColumnList();
    if (source instanceof Logger) {
      tables.addAll(((Logger) source).getTables());
    } else if (source instanceof TableRef) {
      tables.add(source);
    }
    return tables;
  }
}
