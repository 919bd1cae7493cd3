package AlmeVio;

import java.util.Hashtable;

/**
 * Binds each column a statement names without a table to the first of its tables whose described
 * columns (by table name) hold it.
 */
class TableBinder {
  private final Hashtable tables;

  TableBinder(Hashtable tables) {
    this.tables = tables;
  }

  void bind(final SelectStatement statement) throws Exception {
    TaskContext binder = new TaskContext() {
      @Override
      public void handle(TableReference ref) {
        if (!(ref instanceof ColumnRef) || ref.getOwner() != null) {
          return;
        }
        for (TableRef table : statement.getTables()) {
          FieldTable fields = (FieldTable) tables.get(table.getName());
          if (fields != null && fields.getColumn(ref.getName()) != null) {
            ((ColumnRef) ref).setOwner(table);
            return;
          }
        }
      }
    };
    for (Object item : statement.getColumns()) {
      ((BaseComponent) item).handle(binder);
    }
    for (Object item : statement.getGroupBy()) {
      ((BaseComponent) item).handle(binder);
    }
    for (OrderByItem item : statement.getOrderBy()) {
      item.getField().handle(binder);
    }
    if (statement.getWhere() != null) {
      statement.getWhere().handle(binder);
    }
    if (statement.getHaving() != null) {
      statement.getHaving().handle(binder);
    }
  }
}
