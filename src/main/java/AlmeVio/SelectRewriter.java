/*
 * Turns one SELECT query into several, each limited to a single filter value of a column that a
 * subclass marks as tracked. rewrite records the connection and the lower-cased table name, runs a
 * SelectSplitter holding tableMap over a clone of the statement, and calls loadColumns to fill
 * columnMap. expandRecords then builds the split queries. These fields are shared across the steps
 * and cleared after each SELECT, so calls must not overlap on one instance. A null result means
 * rewriting is disabled, the statement is not a SELECT, or nothing was split.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class SelectRewriter {
  protected Hashtable<String, String[]> columnMap = new Hashtable<String, String[]>();
  protected Hashtable<String, TableMetadata2> tableMap = new Hashtable<String, TableMetadata2>();
  protected ConnectionInfo connection;
  protected String tableName;
  protected int limit = -1;
  private ArrayList<QueryItem> results = new ArrayList<QueryItem>();

  public abstract void loadColumns();

  public QueryItem[] rewrite(ConnectionConfig ctx, QueryItem item) throws ApiException {
    if(ctx.isRewriteDisabled()) {
      return null;
    }
    // ctx must be a ConnectionInfo, or the cast throws ClassCastException.
    connection = (ConnectionInfo) ctx;

    QueryItem[] result = null;
    SelectStatement select = item.getStatement();
    if(select.getStatementType() == StatementType.SELECT) {
      tableName = select.getTable().getName().toLowerCase();
      SelectStatement temp = (SelectStatement) select.clone();
      loadTableInfo(temp);

      // loadColumns runs after connection, tableName and tableMap are set, so an implementation
      // can read them.
      loadColumns();
      expandRecords(item);
      if(results.size() > 0) {
        result = results.toArray(new QueryItem[0]);
        // results and both maps are cleared, so the next call starts empty.
        results.clear();
      }
      columnMap.clear();
      tableMap.clear();
    }
    return result;
  }

  // Splits the query into one query per filter value of the first tracked column that has any.
  private void expandRecords(QueryItem sourceItem) throws ApiException {
    SelectStatement select = sourceItem.getStatement();
    if(isTracked(tableName)) {
      BaseTask task = select.getWhereClause().getCondition();
      if(task != null) {
        String[] columns = columnMap.get(tableName);
        // Columns are tried in the order loadColumns stored them.
        for(String column : columns) {
          ArrayList<String> values = new ArrayList<String>();
          // A positive limit selects the bounded collector, and the default −1 collects every
          // value.
          if(limit > 0) {
            ColumnAttributes.collectLimitedValues(task, values, column, limit);
          }else{
            ColumnAttributes.collectValues(task, values, column);
          }
          if(values.size() > 0) {
            for (String value : values) {
              try {
                SelectSplitter splitter = new SelectSplitter(column, value, limit);
                // Each value's splitter works on a fresh clone of the original statement.
                SelectStatement clone = (SelectStatement) select.clone();
                splitter.applyTo(clone);
                results.add(new QueryItem(clone, 1));
              } catch (Exception e) {
                throw new ApiException("", PlatformUtils.getExceptionMessage(e));
              }
            }
            // Breaking here means later columns are not used, even if they have values.
            break;
          }
        }
      }
    }
  }

  private boolean isTracked(String table) {
    // A table matches only if loadColumns used the lower-cased table name as its key, because
    // rewrite lower-cases tableName.
    return columnMap.containsKey(table);
  }

  private void loadTableInfo(SelectStatement select) throws ApiException {
    SelectSplitter splitter = new SelectSplitter(tableMap);
    try {
      splitter.applyTo(select);
    } catch (Exception e) {
      throw new ApiException("", PlatformUtils.getExceptionMessage(e));
    }
  }
}
