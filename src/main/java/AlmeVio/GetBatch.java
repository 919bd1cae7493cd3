package AlmeVio;

/**
 * The salesforceGetBatch operation, under the name the operation table uses.
 */
public class GetBatch extends GetBatchOperation {
}
