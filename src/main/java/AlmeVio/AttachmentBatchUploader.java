package AlmeVio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Bulk API batch content for uploading attachments.
 */
public class AttachmentBatchUploader extends SalesforceOperations implements SchemaCreator2 {

    /**
     * Build XML required to upload attachments in bulk to the system.
     *
     * @param attachments list of attachments to write.
     */
    private String buildXml(List<Attachment> attachments) {
        // One sObjects element is written per attachment, with values escaped; the content type is
        // left out when empty.
        StringBuilder xml = new StringBuilder();

        for (Attachment attachment : attachments) {
            xml.append("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'")
                    .append(" xsi:type='ns:Attachment' xmlns:ns='http://www.force.com/2009/06/asyncapi/dataload'>");
            xml.append("<ns:Name>" + escapeXml(attachment.name) + "</ns:Name>");
            xml.append("<ns:Body>" + escapeXml(attachment.body) + "</ns:Body>");
            xml.append("<ns:Parentid>" + escapeXml(attachment.parentId) + "</ns:Parentid>");
            if (!PlatformUtils.isNullOrEmpty(attachment.contentType))
                xml.append("<ns:Contenttype>" + escapeXml(attachment.contentType) + "</ns:Contenttype>");
            xml.append("</sObjects>");
        }

        return xml.toString();
    }

    /**
     * Encodes a value for use as XML character data.
     */
    private static String escapeXml(String value) {
        // Null becomes empty text; the five XML special characters become entities.
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the attachments given for each ObjectId, either all files of a FolderPath or a single
     * FullPath, and stores the batch XML as XMLBatchContent.
     *
     * @param context object that contains all request details to execute schema creator.
     * @throws ApiException
     */
    @Override
    public void execute(RequestContext context) throws ApiException {
        initialize(context);

        List<Attachment> attachments = new ArrayList<Attachment>();

        // Rows are read by index until an ObjectId is missing, so parameter sets must be
        // consecutive from 0.
        int i = 0;
        while (!PlatformUtils.isNullOrEmpty(context.getParameter("ObjectId", i))) {
            String folderPath = context.getParameter("FolderPath", i);
            // check if folderpath and fullpath are both set
            if (!PlatformUtils.isNullOrEmpty(folderPath) && !PlatformUtils.isNullOrEmpty(context.getParameter("FullPath", i))) {
                throw new ValidationException("Please specify either a folderpath or fullpath and not both for object with index ["
                        + i + "].");
            }
            // check if there is atleast a folderpath or a fullpath
            else if (PlatformUtils.isNullOrEmpty(folderPath) && PlatformUtils.isNullOrEmpty(context.getParameter("FullPath", i))) {
                throw new ValidationException("Please specify either a folderpath or fullpath for object with index [" + i + "].");
            }
            DatabaseObject input = context.createInput();
            input.setValue("ObjectId", context.getParameter("ObjectId", i));
            input.setValue("Base64Data", context.getParameter("Base64Data", i));
            // These input values are shared by every file of the row; FileName and FullPath are
            // overwritten per file.
            input.setValue("isBatchUpload", "true");

            ArrayList<String[]> files = new ArrayList<String[]>();

            // check if folderpath is set. If so iterate through all of the files in the folder and upload
            // each individual file.
            if (!PlatformUtils.isNullOrEmpty(folderPath)) {
                files = listFiles(folderPath);
            } else {
                // A single file uses the given FileName and FullPath.
                files.add(new String[] { context.getParameter("FileName", i), context.getParameter("FullPath", i) });
            }

            for (int j = 0; j < files.size(); j++) {
                Attachment fs = new Attachment();
                input.setValue("FileName", files.get(j)[0]);
                input.setValue("FullPath", files.get(j)[1]);
                // use stored procedure to upload attachment.
                DatabaseObject[] objectResult = context.invoke(new UploadAttachmentCommand(), input);
                boolean valid = true;
                // every field of the upload result must be present
                valid = valid && fs.setField("name", objectResult[0].getValue("Filename"));
                valid = valid && fs.setField("parentid", objectResult[0].getValue("ObjectId"));
                valid = valid && fs.setField("body", objectResult[0].getValue("Body"));
                valid = valid && fs.setField("contenttype", objectResult[0].getValue("ContentType"));

                if (valid) {
                    attachments.add(fs);
                } else {
                    // Any issues would mean that something went wrong. Just quit whole request.
                    throw new ValidationException("There was an error reading your request, "
                            + "make sure there an no empty files in the request.");
                }
            } // for (j)

            i++;
        }

        // The XML is built only after every row and file succeeded.
        String contents = buildXml(attachments);

        // set the contents of the xml file.
        context.setParameter("XMLBatchContent", contents);
        context.complete();
    }

    /**
     * Reads the files inside the folder and returns the file names.
     *
     * @param folderPath
     *            folder path of the attachments.
     * @return ArrayList of name, full path of the files.
     */
    public static ArrayList<String[]> listFiles(String folderPath) throws ValidationException {
        ArrayList<String[]> files = new ArrayList<String[]>();
        File folder = new File(folderPath);
        File child = null;

        String children[] = null;
        // throw the error if it is not a directory.
        if (!folder.isDirectory()) {
            throw new ValidationException("Unable list the files inside the folder, please make sure "
                    + "FolderPath references a directory.");
        } else {
            // Each file path is built with a backslash separator.
            children = folder.list();

            for (String file : children) {
                child = new File(folder.getAbsolutePath() + "\\" + file);
                if (child.isFile()) {
                    files.add(new String[] { child.getName(), child.getAbsolutePath() });
                }
            }
        }
        return files;
    }

    /**
     * Gets the mime type based on the extension.
     *
     * @param fileName
     *            file name along with the extension.
     * @return mime type of the file.
     */
    public static String getMimeType(String fileName) {
        // With no dot the whole name is treated as the extension; unknown or empty extensions map
        // to text/plain.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
        String mimeType;

        if (PlatformUtils.isNullOrEmpty(extension))
            mimeType = "text/plain";
        else if (extension.toLowerCase().equals("xls"))
            mimeType = "application/vnd.ms-excel";
        else if (extension.toLowerCase().equals("xlsx"))
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        else if (extension.toLowerCase().equals("txt"))
            mimeType = "text/plain";
        else if (extension.toLowerCase().equals("doc"))
            mimeType = "application/msword";
        else if (extension.toLowerCase().equals("docx"))
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if (extension.toLowerCase().equals("htm") || extension.toLowerCase().equals("html"))
            mimeType = "text/html";
        else if (extension.toLowerCase().equals("pdf"))
            mimeType = "application/pdf";
        else if (extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pps"))
            mimeType = "application/vnd.ms-powerpoint";
        else if (extension.toLowerCase().equals("odt"))
            mimeType = "application/vnd.oasis.opendocument.text";
        else if (extension.toLowerCase().equals("ods"))
            mimeType = "application/vnd.oasis.opendocument.spreadsheet";
        else if (extension.toLowerCase().equals("rtf"))
            mimeType = "application/rtf";
        else if (extension.toLowerCase().equals("csv"))
            mimeType = "text/csv";
        else if (extension.toLowerCase().equals("tsv") || extension.toLowerCase().equals("tab"))
            mimeType = "text/tab-separated-values";
        else if (extension.toLowerCase().equals("sxw"))
            mimeType = "application/vnd.sun.xml.writer";
        else
            mimeType = "text/plain";

        return mimeType;
    }

    /* overrides */
    @Override
    public String getPrefix() {
        return "";
    }

    private class Attachment {
        public String name = "";
        public String parentId = "";
        public String body = "";
        public String contentType = "";

        /**
         * Field names are matched with PlatformUtils.sameText.
         */
        private boolean sameField(String field, String name) {
            return PlatformUtils.sameText(field, name);
        }

        public Attachment() {
        }

        /**
         * Returns true only when the field is known and the value is non-empty; otherwise the
         * attachment is left as it was.
         */
        public boolean setField(String field, String value) {
            if (sameField(field, "name")) {
                if (!PlatformUtils.isNullOrEmpty(value)) {
                    name = value;
                    return true;
                }
            } else if (sameField(field, "parentid")) {
                if (!PlatformUtils.isNullOrEmpty(value)) {
                    parentId = value;
                    return true;
                }
            } else if (sameField(field, "body")) {
                if (!PlatformUtils.isNullOrEmpty(value)) {
                    body = value;
                    return true;
                }
            } else if (sameField(field, "contenttype")) {
                if (!PlatformUtils.isNullOrEmpty(value)) {
                    contentType = value;
                    return true;
                }
            }

            return false;
        }
    }
}
