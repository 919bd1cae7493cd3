package AlmeVio;

/**
 * The DownloadDocument procedure: queries the documents named by Id, Name or FolderId with their
 * Body and writes them under LocalPath as DownloadAttachmentOperation does.
 */
public class DownloadDocumentOperation extends DownloadAttachmentOperation {
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String where = filter("Id", "Id") + filter("Name", "Name") + filter("FolderId", "FolderId");
        if (where.length() == 0) {
            throw new ValidationException("Id, Name or FolderId is required by DownloadDocument.");
        }
        download("SELECT Id, Name, Body FROM Document WHERE" + where.substring(4), "Name", "Body");
    }
}
