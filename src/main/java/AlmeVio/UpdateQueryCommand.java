package AlmeVio;

/**
 * UpdateRowOperation (salesforceUpdateRow) under the name NameMapper and SalesforceUpdateCommand use.
 */
public class UpdateQueryCommand extends UpdateRowOperation {
}
