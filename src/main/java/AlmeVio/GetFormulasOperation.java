package AlmeVio;

import java.util.List;
import java.util.Vector;

/**
 * salesforceadoGetFormulas: the formula fields of the table named by TableName, one row each
 * with TableName, ColumnName and Formula.
 */
public class GetFormulasOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        String table = DescribeHelper.tableName(context);
        if (table == null) {
            throw new ApiException("GetFormulas", "The input 'TableName' must be specified.");
        }
        List<DatabaseObject> rows = new Vector<DatabaseObject>();
        for (DatabaseObject column : DescribeHelper.describeColumns(context, table)) {
            if (!PlatformUtils.isNullOrEmpty(column.getValue("calculatedformula"))) {
                DatabaseObject row = new DatabaseObject();
                row.putValue("TableName", table);
                row.putValue("ColumnName", column.getValue("ColumnName"));
                row.putValue("Formula", column.getValue("calculatedformula"));
                rows.add(row);
            }
        }
        DescribeHelper.emit(context, rows);
    }
}
