package AlmeVio;

/**
 * salesforceadoListColumns: one row per column of the table named by the input TableName (or by
 * the input that PushTableNameAs names), from the describe kept for the connection; with no
 * table, the columns of every table. Each row holds TableName, ColumnName, SystemDataType, IsKey,
 * IsReadOnly, IsNullable, IsDBGenerated, Description, the describe's field attributes, and the
 * picklist values as the multi-valued picklist_value, picklist_label, picklist_isactive and
 * picklist_isdefault.
 */
public class ListColumnsOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        String table = DescribeHelper.tableName(context);
        if (table != null) {
            DescribeHelper.emit(context, DescribeHelper.describeColumns(context, table));
            return;
        }
        for (DatabaseObject entry : DescribeHelper.describeTables(context)) {
            DescribeHelper.emit(context, DescribeHelper.describeColumns(context, entry.getValue("TableName")));
        }
    }
}
