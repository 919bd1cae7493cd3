package AlmeVio;

import java.util.Vector;

/**
 * salesforceGetJob: reads the jobInfo of a Bulk API job (input id). It is also the base of the
 * other bulk job operations: send makes one call to the service in the session of the context,
 * and writeRows commits the rows of its answer.
 */
public class GetJobOperation extends SalesforceConnector implements SchemaCreator2 {
    /**
     * When set, the calls ask the service to split a query job by primary key in chunks of this size.
     */
    protected String chunkSize;

    public void execute(RequestContext context) throws ApiException {
        writeRows(context, send(context, "/" + required(context, "id", "JobId"), "GET", null, null));
    }

    /**
     * The value of a required input; its absence fails, naming the procedure's input.
     */
    static String required(RequestContext context, String name, String inputName) throws ApiException {
        String value = context.getValue(name);
        if (PlatformUtils.isBlank(value)) {
            throw Messages.createException("300", "The attribute {0} is required by {1}.", new Object[]{inputName, "the operation"});
        }
        return value;
    }

    /**
     * Calls the service and returns the text of its answer. A path starting with "/" is below the
     * Bulk API job URL and sends the session in X-SFDC-Session; "/data/..." is below the REST URL,
     * "/services/..." below the instance, and both send it as a bearer token. A body is sent
     * unless the method is GET. A Bulk API error fails with the message of its error body.
     */
    protected String send(RequestContext context, String path, String method, String contentType, String body) throws ApiException {
        ensureSession(context);
        HttpRequest request = new HttpRequest(context.getCurrentRow());
        if (path.startsWith("/data/") || path.startsWith("/services/")) {
            String base = serverUrl.substring(0, serverUrl.indexOf(path.startsWith("/data/") ? "/Soap/" : "/services/"));
            request.setUrl(base + path);
            request.setAuthorization("Bearer " + sessionId);
            request.setAccept("application/json");
        } else {
            request.setUrl(buildAsyncJobUrl(serverUrl) + path.substring(1));
            request.setHeader("X-SFDC-Session", sessionId);
        }
        if (!PlatformUtils.isBlank(chunkSize)) {
            request.setHeader("Sforce-Enable-PKChunking", "chunkSize=" + chunkSize);
        }
        if (contentType != null) {
            request.setContentType(contentType);
        }
        HttpCall call = new HttpCall(request);
        XmlResponseReader reader = new XmlResponseReader();
        try {
            if (body != null) {
                call.setBody(body);
            }
            return reader.fetch(call, method);
        } catch (ConnectorException e) {
            // the Bulk API tells the cause in its error body (exceptionCode, exceptionMessage)
            String error = reader.getErrorBody();
            if (error == null || !error.contains("<exceptionMessage>")) {
                throw e;
            }
            XmlReader xml = new XmlReader();
            xml.setInput(error);
            xml.goTo("/error/exceptionMessage");
            throw new ConnectorException("BulkApiException", xml.getValue(), e);
        } finally {
            call.close();
        }
    }

    /**
     * Commits the rows of an answer. XML: a jobInfo or batchInfo is one row of its elements (nested
     * ones named parent_child); a list gives a row per child, a child holding text (a result id) a
     * row with that one column, id. Other text is read as CSV with a header row. Each row starts
     * empty, so it holds only the answer's values, none of the inputs.
     */
    protected void writeRows(RequestContext context, String text) throws ApiException {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        if (!text.trim().startsWith("<")) {
            CsvParser csv = new CsvParser(text, ",", "\n", true);
            Vector names = csv.getColumnNames();
            for (Object values : csv.getRows(1, -1)) {
                context.setCurrentRow(new DatabaseObject());
                for (int i = 0; i < names.size() && i < ((Vector) values).size(); i++) {
                    String value = (String) ((Vector) values).get(i);
                    context.putOutput((String) names.get(i), value);
                    // an ingest result's Error is "status code:message:fields --"; the message may hold colons
                    if (names.get(i).equals("Error") && value != null && value.indexOf(':') < value.lastIndexOf(':')) {
                        context.putOutput("Errors_StatusCode", value.substring(0, value.indexOf(':')));
                        context.putOutput("Errors_Message", value.substring(value.indexOf(':') + 1, value.lastIndexOf(':')));
                        context.putOutput("Errors_Fields", value.substring(value.lastIndexOf(':') + 1).replaceAll("\\s*--$", ""));
                    }
                }
                context.acceptRow();
            }
            return;
        }
        XmlReader xml = new XmlReader();
        xml.setInput(text);
        xml.goTo("/[1]");
        String root = "/" + xml.getName();
        int count = xml.countChildren();
        boolean list = count > 0;
        for (int i = 1; i <= count && list; i++) {
            xml.goTo(root + "/[" + i + "]");
            list = xml.countChildren() > 0 || xml.getName().equals("result");
        }
        context.setCurrentRow(new DatabaseObject());
        if (!list) {
            if (xml.goTo(root + "/object")) {
                // a jobInfo's object is the procedures' ObjectName
                context.putOutput("ObjectName", xml.getValue());
            }
            extractXmlRows(context, xml, root);
            return;
        }
        for (int i = 1; i <= count; i++) {
            String path = root + "/[" + i + "]";
            context.setCurrentRow(new DatabaseObject());
            xml.goTo(path);
            if (xml.countChildren() > 0) {
                extractXmlRowsRecursive(context, xml, path, path, "", true);
            } else {
                context.putOutput("id", xml.getValue());
                context.acceptRow();
            }
        }
    }
}
