package AlmeVio;

import java.io.File;

/**
 * The DownloadAttachment procedure: queries the attachments of a record (ObjectId, narrowed by Id
 * or Name) with their Body, or in LightningMode the latest versions of the files linked to it,
 * and writes each one's decoded content under LocalPath: into it when it is a folder or several
 * files come back, else to that file. Each file gives a row with FileName and FullPath.
 */
public class DownloadAttachmentOperation extends SalesforceOperations implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String objectId = context.getValue("ObjectId");
        if (PlatformUtils.isNullOrEmpty(objectId)) {
            throw new ValidationException("The attribute ObjectId is required by DownloadAttachment.");
        }
        if (PlatformUtils.toBoolean(context.getValue("LightningMode"), false)) {
            download("SELECT Id, PathOnClient, VersionData FROM ContentVersion WHERE IsLatest = true"
                    + " AND ContentDocumentId IN (SELECT ContentDocumentId FROM ContentDocumentLink WHERE LinkedEntityId = "
                    + literal(objectId) + ")" + filter("Id", "Id") + filter("Title", "Name"), "PathOnClient", "VersionData");
        } else {
            download("SELECT Id, Name, Body FROM Attachment WHERE ParentId = " + literal(objectId) + filter("Id", "Id")
                    + filter("Name", "Name"), "Name", "Body");
        }
    }

    /**
     * " AND field = 'value'" for an input that is set, else "".
     */
    protected String filter(String field, String input) {
        String value = context.getValue(input);
        return PlatformUtils.isNullOrEmpty(value) ? "" : " AND " + field + " = " + literal(value);
    }

    /**
     * A SOQL string literal.
     */
    protected static String literal(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Runs the query and writes the base64 body of each record to a file named after it.
     */
    protected void download(String soql, String nameColumn, String bodyColumn) throws ApiException {
        requestParams.putValue("query", soql);
        DatabaseObject[] rows = context.runOperation(new QueryOperation(), requestParams);
        String localPath = context.getValue("LocalPath");
        File target = new File(PlatformUtils.isNullOrEmpty(localPath) ? "." : localPath);
        boolean folder = rows.length != 1 || target.isDirectory() || localPath.endsWith("/") || localPath.endsWith(File.separator);
        for (DatabaseObject row : rows) {
            // Only the last part of the record's name, so it cannot lead out of the folder.
            String name = new File(PlatformUtils.valueOrDefault(row.getValue(nameColumn), row.getValue("Id"))).getName();
            File file = folder ? new File(target, name) : target;
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            PlatformUtils.writeFile(context, PlatformUtils.decodeBase64(PlatformUtils.getBytes(row.getValue(bodyColumn))), file.getPath(), false);
            context.setOutput("FileName", name);
            context.setOutput("FullPath", file.getAbsolutePath());
            context.acceptRow();
        }
    }
}
