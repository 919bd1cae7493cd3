package AlmeVio;

/**
 * salesforceCreateJob: creates a Bulk API job for an object (inputs ObjectName, Action,
 * ConcurrencyMode, ContentType, ExternalIdColumn; ChunkSize splits a query by primary key) and
 * returns its jobInfo.
 */
public class CreateJobOperation extends GetJobOperation {
    public void execute(RequestContext context) throws ApiException {
        String object = required(context, "objectname", "ObjectName");
        String action = required(context, "action", "Action");
        String externalId = context.getValue("externalidcolumn");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">");
        xml.append("<operation>").append(action).append("</operation><object>").append(object).append("</object>");
        if (!PlatformUtils.isBlank(externalId)) {
            xml.append("<externalIdFieldName>").append(externalId).append("</externalIdFieldName>");
        }
        xml.append("<concurrencyMode>").append(PlatformUtils.valueOrDefault(context.getValue("concurrencymode"), "Parallel"))
                .append("</concurrencyMode><contentType>").append(PlatformUtils.valueOrDefault(context.getValue("contenttype"), "XML"))
                .append("</contentType></jobInfo>");
        if (action.toLowerCase().startsWith("query") && PlatformUtils.toInt(context.getValue("chunksize"), 0) > 0) {
            chunkSize = context.getValue("chunksize");
        }
        writeRows(context, send(context, "/", "POST", "application/xml; charset=UTF-8", xml.toString()));
    }
}
