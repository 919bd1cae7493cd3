/*
 * Updates a record of the type named by the objectname input, through the base class executeAction
 * with the "update" action, after checking its inputs.
 */
package AlmeVio;

public class UpdateRowOperation  extends SalesforceConnector implements SchemaCreator2
{

	@Override
	public String getSoapAction()
	{
		return null;
	}


	@Override
	public void execute(RequestContext p_oRC) throws ApiException
	{
		if (PlatformUtils.isEmpty(p_oRC.getAttribute("objectname")))
		{
			throw Messages.createException("QueryException", "The 'objectname' input attribute must be specified.", new Object[0]);
		}

		// Either input is enough: a soapbody with no id passes, even though the message names only
		// id.
		if (p_oRC.getAttributeCount("id") < 1 && p_oRC.getAttributeCount("soapbody") < 1)
		{
			throw Messages.createException("QueryException", "The 'id' input attribute must be specified.", new Object[0]);
		}

		this.requestContext = p_oRC;

		executeAction(p_oRC, "update", p_oRC.getAttribute("objectname"));
	}
}
