package AlmeVio;

/**
 * The create call (salesforceAddRow) on the object "objectname": the records are a prepared
 * "soapbody" (NameMapper's batches) or the "new:" inputs. One row (id, success, errors_statuscode,
 * errors_message) is committed per record. The upsert, delete and undelete calls extend it.
 */
public class AddRowOperation extends SalesforceConnector implements SchemaCreator2 {

    protected String getAction() {
        return ACTION_ADD;
    }

    /**
     * The input the call cannot go without when no "soapbody" is given.
     */
    protected String getRequiredInput() {
        return "objectname";
    }

    public void execute(RequestContext context) throws ApiException {
        if (context.getCount("soapbody") < 1 && PlatformUtils.isEmpty(context.getValue(getRequiredInput()))) {
            throw Messages.createException("QueryException", "The '" + getRequiredInput() + "' input attribute must be specified.", new Object[0]);
        }
        requestContext = context;
        executeAction(context, getAction(), context.getValue("objectname"));
    }
}
