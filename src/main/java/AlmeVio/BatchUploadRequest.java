package AlmeVio;

import java.util.ArrayList;

/**
 * Builds the batch content for uploading several documents: for each FolderId, the file of its
 * FullPath or every file of its FolderPath is read through UploadDocumentOperation in batch mode
 * and becomes one Document sObject. The XML is committed as XMLBatchContent.
 */
public class BatchUploadRequest implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; !PlatformUtils.isNullOrEmpty(context.getValue("FolderId", i)); i++) {
            String folderPath = context.getValue("FolderPath", i);
            if (PlatformUtils.isNullOrEmpty(folderPath) == PlatformUtils.isNullOrEmpty(context.getValue("FullPath", i))) {
                throw new ValidationException("Please specify either a folderpath or a fullpath for the document with index [" + i + "].");
            }
            ArrayList<String[]> files = new ArrayList<String[]>();
            if (!PlatformUtils.isNullOrEmpty(folderPath)) {
                files = AttachmentBatchUploader.listFiles(folderPath);
            } else {
                files.add(new String[] { context.getValue("Name", i), context.getValue("FullPath", i) });
            }
            for (String[] file : files) {
                DatabaseObject input = context.createRow();
                input.putValue("FolderId", context.getValue("FolderId", i));
                input.putValue("Name", file[0]);
                input.putValue("FullPath", file[1]);
                input.putValue("isBatchUpload", "true");
                DatabaseObject[] read = context.runOperation(new UploadDocumentOperation(), input);
                xml.append("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:Document'"
                        + " xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");
                for (String field : new String[] { "Name", "Body", "FolderId", "ContentType" }) {
                    xml.append("<ns:").append(field).append('>').append(PlatformUtils.escapeXml(read[0].getValue(field)))
                            .append("</ns:").append(field).append('>');
                }
                xml.append("</sObjects>");
            }
        }
        context.setCurrentRow(context.createRow());
        context.putOutput("XMLBatchContent", xml.toString());
        context.acceptRow();
    }
}
