package AlmeVio;

/**
 * The op salesforceadoExecuteOperation, which most stored procedures call: it runs the op that
 * NameMapper.createOperation maps the "operationname" input to, with the inputs and the
 * connection's session settings, and commits each row that op gives as a row of its own.
 */
public class ExecuteOperation extends NameMapper implements SchemaCreator2, ReportAction {
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String name = requestParams.getValue("operationname");
        if (Util.isNullOrEmpty(name)) {
            throw new ApiException("operation", "The 'operationname' input attribute must be specified.");
        }
        // The report API takes the ReportFilter input as the JSON body of a POST.
        String filter = requestParams.getValue("reportfilter");
        if (!Util.isNullOrEmpty(filter) && Util.isNullOrEmpty(requestParams.getValue("customReportPostData"))) {
            requestParams.putValue("customReportPostData", buildReportJsonSimple(filter));
        }
        execute(createOperation(name), this);
    }

    public void report(DatabaseObject row) throws ApiException {
        context.setCurrentRow(row);
        context.acceptRow();
    }
}
