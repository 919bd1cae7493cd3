package AlmeVio;

import java.util.Vector;

/**
 * The last step of QueryBatch: reads one result (ResultId) of a batch of a Bulk API query job as
 * CSV and commits a row per record; the first page starts with a schema row (@isschema) per column
 * of the result, whose columns are the query's. The last row carries NextPage as rows@next, with which the
 * procedure is called again for the next result or batch.
 */
public class ResultOperation extends SalesforceConnector implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        ensureSession(context);
        HttpRequest request = new HttpRequest(context.getCurrentRow());
        request.setUrl(buildAsyncJobUrl(serverUrl) + context.getValue("jobid") + "/batch/" + context.getValue("batchid")
                + "/result/" + context.getValue("resultid"));
        request.setHeader("X-SFDC-Session", sessionId);
        HttpResponse response = new HttpResponse(request);
        String text;
        try {
            text = new XmlResponseReader().read(response);
        } finally {
            response.close();
        }
        CsvParser csv = new CsvParser(text, ",", "\n", true);
        Vector rows = csv.getRows(0, -1);
        Vector columns = csv.getColumnNames();
        String next = context.getValue("nextpage");
        context.setCurrentRow(context.createRow());
        for (Object column : PlatformUtils.isBlank(context.getValue("rows@next")) ? columns : new Vector()) {
            context.putOutput("@isschema", "true");
            context.putOutput("ColumnName", (String) column);
            context.putOutput("DataTypeName", "string");
            context.acceptRow();
            context.setCurrentRow(context.createRow());
        }
        for (int i = csv.getHeaderRowCount(); i < rows.size(); i++) {
            Vector values = (Vector) rows.get(i);
            for (int j = 0; j < columns.size() && j < values.size(); j++) {
                context.putOutput((String) columns.get(j), (String) values.get(j));
            }
            if (i == rows.size() - 1 && !PlatformUtils.isNullOrEmpty(next)) {
                context.putOutput("rows@next", next);
            }
            context.acceptRow();
        }
    }
}
