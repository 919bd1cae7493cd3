package AlmeVio;

/**
 * salesforceDeleteJobV2: deletes a Bulk API 2.0 ingest job (input JobId) and outputs Deleted.
 */
public class DeleteJobV2Operation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        send(context, "/data/v43.0/jobs/ingest/" + required(context, "jobid", "JobId"), "DELETE", null, null);
        context.putOutput("Deleted", "true");
        context.acceptRow();
    }
}
