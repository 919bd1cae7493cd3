package AlmeVio;

/**
 * The delete call (salesforceDeleteRow) on the records whose ids are the values of "id", or on the
 * ids of a prepared "soapbody"; deleted records go to the recycle bin.
 */
public class DeleteRowOperation extends AddRowOperation {

    protected String getAction() {
        return ACTION_DELETE;
    }

    protected String getRequiredInput() {
        return "id";
    }
}
