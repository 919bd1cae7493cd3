package AlmeVio;

/**
 * The op of SYS_DATA.RSD POST (salesforceadoAdd): sends the rows of the INSERT, staged in the
 * connection's QueryContext under the statement's table, as create calls of up to 200 records (an
 * upsert when the statement names [ExternalIdColumn]), or as a bulk job with UseBulkAPI. Each
 * record's result goes to QueryContext.RESULT_TABLE. DeleteOperation is the same for DELETE.
 */
public class SalesforceRowWriter extends SalesforceOperations implements ResultListener, SchemaCreator2 {
    protected String operation = OP_ADD_ROW;

    public void execute(RequestContext request) throws ApiException {
        initialize(request);
        results.clear();
        if (Util.toBoolean(connection.getProperty("usebulkapi"), false)) {
            executeBulk(this);
            return;
        }
        // An UPSERT, or an INSERT naming [ExternalIdColumn], is sent as upsert calls.
        String op = operation.equals(OP_ADD_ROW) && (getOperationType() == StatementType.UPSERT
                || query.getText().toLowerCase().contains("[externalidcolumn]")) ? OP_UPSERT_ROW : operation;
        if (executeOperation(op, this)) {
            collectResults(results, op);
        } else {
            throw new ApiException("QueryException", "The statement has no table to write to.");
        }
    }

    /**
     * Keeps each record's result row for collectResults.
     */
    public void addResponse(OutputRow row) {
        results.add(row);
    }
}
