package AlmeVio;

/**
 * The getDeleted call (salesforceGetDeleted): one row (id, deletedDate) per record of the object
 * "objectname" (ObjectType in the GetDeleted procedure) deleted between "startdate" and "enddate".
 */
public class GetDeletedOperation extends SalesforceConnector implements SchemaCreator2 {

    public void execute(RequestContext context) throws ApiException {
        String table = PlatformUtils.firstNonBlank(context.getValue("objectname"), context.getValue("objecttype"));
        if (table == null) {
            throw Messages.createException("QueryException", "The 'objectname' input attribute must be specified.", new Object[0]);
        }
        requestContext = context;
        executeAction(context, ACTION_GET_DELETED, table);
    }
}
