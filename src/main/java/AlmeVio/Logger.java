package AlmeVio;

import java.util.List;

/**
 * Base of every parsed statement (the name is the one the driver uses for it): the text, the
 * main table, the item list (select items, assignments, parameters) and the WHERE condition.
 */
public abstract class Logger implements ColumnOwner {
  protected String text;
  protected TableRef table;
  protected ColumnList columns = new ColumnList();
  protected BaseTask where;
  boolean nested;

  protected Logger(String text, TableRef table) {
    this.text = text;
    this.table = table;
  }

  /** The main table (or object) name. */
  public String getName() {
    return table == null ? null : table.getName();
  }

  public String getTableName() {
    return getName();
  }

  public TableRef getTableRef() {
    return table;
  }

  public TableRef getTable() {
    return table;
  }

  public TableRef getDefaultTable() {
    return table;
  }

  public ColumnList getColumns() {
    return columns;
  }

  public void setTable(TableRef table) {
    this.table = table;
  }

  public void setColumns(ColumnList columns) {
    this.columns = columns;
  }

  public void setWhere(BaseTask where) {
    this.where = where;
  }

  public BaseTask getWhere() {
    return where;
  }

  public BaseTask getCriteria() {
    return where;
  }

  /** False for a sub-select and a FROM (SELECT ...) query. */
  public boolean isTopLevel() {
    return !nested;
  }

  /** The tables of the statement: the main table, then the joined ones. */
  List<TableRef> getTables() {
    ColumnList<TableRef> list = new ColumnList<TableRef>();
    if (table != null) list.add(table);
    return list;
  }

  /** True for a SELECT that asks for no rows (LIMIT 0): only the description of its columns is wanted. */
  public boolean isMetadataOnly() {
    return this instanceof QueryTarget && ((QueryTarget) this).getLimit() == 0;
  }

  /** The table with this alias, else with this name, or null. */
  public TableRef findTable(String aliasOrName) {
    for (TableRef t : getTables()) {
      if (PlatformUtils.equalsIgnoreCase(aliasOrName, t.getAlias())) return t;
    }
    for (TableRef t : getTables()) {
      if (PlatformUtils.equalsIgnoreCase(aliasOrName, t.getName())) return t;
    }
    return null;
  }

  /** The table name behind an alias; an unknown alias is returned as it is. */
  public String resolveTableAlias(String alias) {
    TableRef t = findTable(alias);
    return t == null ? alias : t.getName();
  }
}
