package AlmeVio;

/**
 * salesforceAbortJob: sets the state of a Bulk API job (input id) to Aborted and returns its
 * jobInfo.
 */
public class AbortJobOperation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        writeRows(context, send(context, "/" + required(context, "id", "JobId"), "POST", "application/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>"
                        + getState() + "</state></jobInfo>"));
    }

    String getState() {
        return "Aborted";
    }
}
