package AlmeVio;

/**
 * salesforceCreateBatch: adds a batch to a Bulk API job (input id): the aggregate input is its
 * content, XML or CSV records, or the query of a query job. Returns the batchInfo. A ZIP_XML or
 * ZIP_CSV batch is sent unzipped, as XML or CSV, since the content is text.
 */
public class CreateBatchOperation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        String jobId = required(context, "id", "JobId");
        String type = PlatformUtils.valueOrDefault(context.getValue("contenttype"), "XML").toUpperCase();
        writeRows(context, send(context, "/" + jobId + "/batch", "POST",
                type.endsWith("CSV") ? "text/csv; charset=UTF-8" : "application/xml; charset=UTF-8", context.getValue("aggregate")));
    }
}
