package AlmeVio;

/**
 * salesforceadoListTables: one row per table, from the describe kept for the connection: the
 * service's objects (describeGlobal) as TABLE, then the tables of the built-in scripts as VIEW or
 * SYSTEM TABLE. Each row holds CatalogName, SchemaName, TableName, TableType, DisplayName,
 * DisplayNamePlural, InternalName and SupportGetDeleted.
 */
public class ListTablesOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        DescribeHelper.emit(context, DescribeHelper.describeTables(context));
    }
}
