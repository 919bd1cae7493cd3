package AlmeVio;

/**
 * salesforceUploadJobDataV2: sends the CSV file at CSVFilePath as the data of a Bulk API 2.0
 * ingest job, to the job's ContentUrl (as CreateJobV2 returns it, below the instance URL), and
 * outputs Uploaded.
 */
public class UploadJobDataV2Operation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        String contentUrl = required(context, "contenturl", "ContentUrl");
        String path = required(context, "csvfilepath", "CSVFilePath");
        if (!PlatformUtils.fileExists(path)) {
            throw Messages.createException("", "The file '{0}' does not exist.", path);
        }
        send(context, "/" + contentUrl.substring(Math.max(0, contentUrl.indexOf("services/"))), "PUT", "text/csv", new String(PlatformUtils.readFile(context, path), java.nio.charset.StandardCharsets.UTF_8));
        context.putOutput("Uploaded", "true");
        context.acceptRow();
    }
}
