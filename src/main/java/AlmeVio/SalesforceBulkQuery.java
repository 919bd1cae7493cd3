package AlmeVio;

/**
 * The Bulk API query operation (salesforceQueryBulk): the caller runs it in the background and
 * reads its rows page by page from the shared page buffer.
 */
public class SalesforceBulkQuery extends QueryBulkOperation {
}
