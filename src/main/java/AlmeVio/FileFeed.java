/*
 * Reads a feed file from disk and pushes its text into a FeedParser built for the request. The
 * location is basePath followed directly by the name given through setFileName, so that call has
 * to come before load. getInfo is not supported for files.
 */
package AlmeVio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileFeed implements FeedSource {

    /* instance fields */
    private String fileName = "";
    private FeedParser parser = null;
    private String basePath = "";

    /* constructors */
    public FileFeed(String basePath) {
        this.basePath = basePath;
    }

    public FileFeed(String basePath, boolean ensureLocal) {
        this.basePath = basePath;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void load(RequestContext ctx, boolean reload_metadata)
            throws ApiException {
        // No separator is inserted: base path "/data/" with file name "a.xml" gives "/data/a.xml",
        // while "/data" would give "/dataa.xml".
        String path = basePath + this.fileName;
        byte[] buffer = new byte[2048];
        int ch;
        InputStream is = null;
        try {
            String localPath = path;
            if (path.startsWith("file://")) {
                localPath = path.substring(7);
            }

            String filePath = KeyUtils.resolvePath(ctx, localPath);
            is = new FileInputStream(filePath);
            // A new parser is created on every load, so nothing carries over from an earlier read.
            this.parser = new FeedParser(ctx);
            // The file is read in chunks of up to 2048 bytes, and each chunk is converted to text
            // and fed to the parser in order.
            while ((ch = is.read(buffer)) != -1) {
                String tmpBuf = ArrayUtil.bytesToString(buffer, 0, ch);
                this.parser.feed(tmpBuf);
            }

            // Parser errors are checked only after the whole file has been fed.
            if (this.parser.getErrorCode() != null) {
                throw new ApiException(this.parser.getErrorCode(), this.parser.getErrorMessage());
            }
        } catch (IOException e) {
            throw new ApiException("rsb:call", "The feed file " +
                    path + " could not be read because of the following error. " +
                    CodedException.describe(e));
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e2) {
            }
        }
    }

    @Override
    public DatabaseObject getInfo(RequestContext ctx)
            throws ApiException {
        throw new ApiException("info_not_available", "Info is not available for file calls.");
    }

}
