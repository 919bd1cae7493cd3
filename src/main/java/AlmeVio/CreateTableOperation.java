package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE (Sys_Tables POST) through the Metadata API: creates the custom object (its name
 * gets the __c suffix) and its columns as custom fields, then lets the Admin profile read and
 * edit the optional ones. Commits a row with the TableName. AlterTableOperation and
 * DropTableOperation share its calls.
 */
public class CreateTableOperation extends SalesforceOperations implements SchemaCreator2 {
    protected static final String METADATA_NS = "http://soap.sforce.com/2006/04/metadata";

    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String object = customName(query.getTarget().getTableName());
        String label = PlatformUtils.escapeXml(object.substring(0, object.length() - 3));
        // Built here first so that a column it refuses (a primary key) fails before the object is made
        buildCreateMetadata(fieldInfoReader.getCreateTableFields(), object, new ArrayList<String>());
        callMetadata("<createMetadata xmlns=\"" + METADATA_NS + "\"><metadata xsi:type=\"CustomObject\"><fullName>"
                + PlatformUtils.escapeXml(object) + "</fullName><label>" + label + "</label><pluralLabel>" + label
                + "</pluralLabel><nameField><label>" + label + " Name</label><type>Text</type></nameField>"
                + "<deploymentStatus>Deployed</deploymentStatus><sharingModel>ReadWrite</sharingModel></metadata></createMetadata>",
                "createMetadata");
        addFields(object, fieldInfoReader.getCreateTableFields());
        commitTable(object);
    }

    /**
     * A custom object's or field's API name: the name as given when it ends in __c, else with it.
     */
    protected static String customName(String name) {
        return name.toLowerCase().endsWith("__c") ? name : name + "__c";
    }

    /**
     * Creates columns as custom fields of the object; the optional ones are made readable and
     * editable for the Admin profile (a required field always is).
     */
    protected void addFields(String object, ColumnList<ColumnDef> fields) throws ApiException {
        if (!fields.isEmpty()) {
            ArrayList<String> optional = new ArrayList<String>();
            callMetadata(buildCreateMetadata(fields, object, optional), "createMetadata");
            if (!optional.isEmpty()) {
                callMetadata(buildUpdateProfile(optional), "updateMetadata");
            }
        }
    }

    protected void deleteMetadata(String type, List<String> fullNames) throws ApiException {
        StringBuilder body = new StringBuilder("<deleteMetadata xmlns=\"" + METADATA_NS + "\"><type>" + type + "</type>");
        for (String name : fullNames) {
            body.append("<fullNames>").append(PlatformUtils.escapeXml(name)).append("</fullNames>");
        }
        callMetadata(body.append("</deleteMetadata>").toString(), "deleteMetadata");
    }

    /**
     * Sends a Metadata API call and fails with the error of the first result that did not succeed.
     */
    protected void callMetadata(String body, String call) throws ApiException {
        requestParams.putValue("query", body);
        requestParams.putValue("repeatelementpath", "/Envelope/Body/" + call + "Response/result");
        for (DatabaseObject row : context.runOperation(new DeployMetadataCommand(), requestParams)) {
            if (!PlatformUtils.toBoolean(row.getValue("success"), false)) {
                throw new ApiException("MetadataException", call + " " + row.getValue("fullName") + ": "
                        + PlatformUtils.valueOrDefault(row.getValue("errors/message"), row.getValue("errors_message")));
            }
        }
    }

    protected void commitTable(String object) throws ApiException {
        context.setCurrentRow(context.createRow());
        context.putOutput("TableName", object);
        context.acceptRow();
    }
}
