package AlmeVio;

/**
 * The salesforceadoQueryBatch operation, under the name the operation table uses.
 */
public class BulkQueryExecutor extends QueryBatchOperation {
}
