package AlmeVio;

/**
 * The salesforceJobRecordResultsV2 operation, under the name the operation table uses.
 */
public class BulkJobResults extends JobRecordResultsV2Operation {
}
