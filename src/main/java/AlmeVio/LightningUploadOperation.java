package AlmeVio;

import java.io.File;

/**
 * Uploads a file in LightningMode: creates a ContentVersion of the file (fileContent, base64)
 * whose FirstPublishLocationId is the record it is shared with (ObjectId), and commits the new
 * version's id.
 */
public class LightningUploadOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        String name = context.getValue("filename");
        if (PlatformUtils.isNullOrEmpty(name)) {
            name = new File(context.getValue("fullpath")).getName();
        }
        DatabaseObject params = context.createRow();
        PlatformUtils.copyValues(context.getCurrentRow(), params, false);
        params.putValue("objectname", "ContentVersion");
        String[][] fields = { { "title", name }, { "pathonclient", name }, { "versiondata", context.getValue("fileContent") },
                { "firstpublishlocationid", context.getValue("objectid") } };
        for (String[] field : fields) {
            params.putValue("new:" + field[0], field[1]);
            params.putValue("datatype:" + field[0], "String");
        }
        DatabaseObject[] rows = context.runOperation(new AddRowOperation(), params);
        context.setCurrentRow(context.createRow());
        context.setOutput("id", rows.length > 0 ? rows[0].getValue("id") : null);
        context.acceptRow();
    }
}
