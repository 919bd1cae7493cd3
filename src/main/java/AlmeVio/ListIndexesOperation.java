package AlmeVio;

import java.util.List;
import java.util.Vector;

/**
 * salesforceadoListIndexes: the indexed columns of the table named by TableName (with no table,
 * of every table), from its describe: the Id (the primary key), unique and external id fields,
 * and lookups. One row each with IndexName, ColumnName, IsUnique, IsPrimary, Type and SortOrder.
 */
public class ListIndexesOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        String table = DescribeHelper.tableName(context);
        if (table != null) {
            DescribeHelper.emit(context, indexes(context, table));
            return;
        }
        for (DatabaseObject entry : DescribeHelper.describeTables(context)) {
            DescribeHelper.emit(context, indexes(context, entry.getValue("TableName")));
        }
    }

    private static List<DatabaseObject> indexes(RequestContext context, String table) throws ApiException {
        List<DatabaseObject> rows = new Vector<DatabaseObject>();
        for (DatabaseObject column : DescribeHelper.describeColumns(context, table)) {
            boolean primary = "true".equals(column.getValue("IsKey"));
            boolean unique = primary || "true".equalsIgnoreCase(column.getValue("unique"))
                    || "true".equalsIgnoreCase(column.getValue("externalid"));
            if (unique || "reference".equalsIgnoreCase(column.getValue("sf_type"))) {
                DatabaseObject row = new DatabaseObject();
                row.putValue("TableName", table);
                row.putValue("IndexName", primary ? "PrimaryKey" : table + "_" + column.getValue("ColumnName"));
                row.putValue("ColumnName", column.getValue("ColumnName"));
                row.putValue("IsUnique", String.valueOf(unique));
                row.putValue("IsPrimary", String.valueOf(primary));
                row.putValue("Type", column.getValue("SystemDataType"));
                row.putValue("SortOrder", "A");
                rows.add(row);
            }
        }
        return rows;
    }
}
