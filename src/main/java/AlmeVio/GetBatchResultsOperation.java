package AlmeVio;

/**
 * salesforceGetBatchResults: the results of a batch (inputs jobid, batchid): a row per record of
 * an ingest batch (id, success, created, errors), or per result id of a query batch.
 */
public class GetBatchResultsOperation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        writeRows(context, send(context, "/" + required(context, "jobid", "JobId") + "/batch/" + required(context, "batchid", "BatchId")
                + "/result", "GET", null, null));
    }
}
