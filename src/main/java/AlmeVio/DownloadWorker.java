package AlmeVio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Downloads the results of a bulk query job: it takes each result from the queue, writes its CSV
 * to a file of the download folder (the system's temporary folder when none is given) and commits
 * a row with its batchid, resultid and filename.
 */
public class DownloadWorker implements SchemaCreator2 {
    private final int index;
    private final ResultQueue queue;
    private final String downloadDir;
    private final HttpTransport transport;

    public DownloadWorker(int index, ResultQueue queue, String downloadDir, HttpTransport transport) {
        this.index = index;
        this.queue = queue;
        this.downloadDir = downloadDir;
        this.transport = transport;
    }

    public void execute(RequestContext context) throws ApiException {
        try {
            File dir = new File(PlatformUtils.isBlank(downloadDir) ? System.getProperty("java.io.tmpdir") : downloadDir);
            dir.mkdirs();
            for (String item = queue.take(); item != null; item = queue.take()) {
                String[] parts = item.split("\\|", 3);
                String csv = new XmlResponseReader().get(transport.get(parts[2], null, context.getCurrentRow()));
                File file = File.createTempFile("bulk" + index + "_" + parts[1] + "_", ".csv", dir);
                Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
                context.putOutput("batchid", parts[0]);
                context.putOutput("resultid", parts[1]);
                context.putOutput("filename", file.getPath());
                context.acceptRow();
            }
        } catch (InterruptedException e) {
            // stopped by the caller
        } catch (java.io.IOException e) {
            throw new ApiException("Salesforce", "Could not save a bulk query result: " + e.getMessage(), e);
        }
    }
}
