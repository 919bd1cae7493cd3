package AlmeVio;

/**
 * salesforceGetJobBatchIds: a row per batch of a Bulk API job (input jobid), with its batchInfo.
 */
public class GetJobBatchIdsOperation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        writeRows(context, send(context, "/" + required(context, "jobid", "JobId") + "/batch", "GET", null, null));
    }
}
