package AlmeVio;

/**
 * The DownloadDocument procedure: queries the documents named by Id, Name or FolderId (all of them
 * when none is given) with their Body and writes them under LocalPath as DownloadAttachmentOperation does.
 */
public class DownloadDocumentOperation extends DownloadAttachmentOperation {
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String where = filter("Id", "Id") + filter("Name", "Name") + filter("FolderId", "FolderId");
        download("SELECT Id, Name, Body FROM Document" + (where.length() == 0 ? "" : " WHERE" + where.substring(4)), "Name", "Body");
    }
}
