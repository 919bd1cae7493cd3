package AlmeVio;

/**
 * The Bulk API 2.0 query operation, under the name the SELECT handler uses.
 */
public class QueryBulkOperation2 extends BulkQueryReader {
}
