package AlmeVio;

/**
 * The op of SYS_DATA.RSD DELETE (salesforceadoDelete): sends the ids staged for the DELETE as
 * delete calls, as SalesforceRowWriter does for an INSERT.
 */
public class DeleteOperation extends SalesforceRowWriter {

    public DeleteOperation() {
        operation = OP_DELETE_ROW;
    }
}
