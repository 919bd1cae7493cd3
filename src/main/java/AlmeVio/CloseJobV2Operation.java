package AlmeVio;

/**
 * salesforceCloseJobV2: sets the state of a Bulk API 2.0 ingest job (input JobId) to the State
 * input, UploadComplete by default (the data is all sent) or Aborted, and outputs Closed.
 */
public class CloseJobV2Operation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        JsonBuilder json = new JsonBuilder();
        json.set("/json/state", PlatformUtils.valueOrDefault(context.getValue("state"), "UploadComplete"), JsonOp.STRING);
        send(context, "/data/v43.0/jobs/ingest/" + required(context, "jobid", "JobId"), "PATCH", "application/json; charset=UTF-8", json.toString());
        context.putOutput("Closed", "true");
        context.acceptRow();
    }
}
