package AlmeVio;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This command will issue an API call: DescribeGlobal.
 */
public class DescribeGlobalCommand extends SalesforceConnector implements ActionHandler, SchemaCreator2
{
	/**
	 * Set only by collectRowErrors when a parsed row carries a fault code; execute checks it after
	 * parsing to decide whether to throw.
	 */
	private Object errorCode;
	private String errorMessage;


	@Override
	public String getSoapAction()
	{
		return null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext p_oRC) throws ApiException
	{
		// Stored before login so inherited helpers can reach the same context.
		this.requestContext = p_oRC;
		// a rerun (after the service refused the session) starts without the fault of the first run
		this.errorCode = null;

		//Create new soap connection
		soapConnection = new SoapClient(p_oRC);

		//Logon
		if (PlatformUtils.isEmpty(p_oRC.getAttribute("sessionid")) || PlatformUtils.isEmpty(p_oRC.getAttribute("serverurl")))
		{
			// A new login runs only when either the session id or the server URL is missing; both
			// must be present to reuse an existing session.
			login(p_oRC);
		}
		else
		{
			serverUrl = p_oRC.getAttribute("serverurl");
			sessionId = p_oRC.getAttribute("sessionid");
		}

		// set the tag and getResponse
		soapConnection.setBufferResponse(true);
		soapConnection.setNamespace("urn:enterprise.soap.sforce.com");
		soapConnection.setUrl(serverUrl);
		soapConnection.setAction("describeGlobal");
		soapConnection.setMethod("describeGlobal");
		// The session id goes straight into the SOAP header, so the call relies on serverUrl and
		// sessionId from the branch above.
		soapConnection.setHeader("<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>" + sessionId
				+ "</sessionId></SessionHeader>");
		soapConnection.send();
		String strResponse = soapConnection.getResponse();

		//Wrap XML result in a request object and clean it up.
		HttpRequest oRequest = new HttpRequest(p_oRC);
		oRequest.setContentType("text/xml; charset=utf-8");

		//Define the column mappings
		Hashtable<String, String> map = new Hashtable<String, String>();
		// Fault paths map to the same row columns that collectRowErrors reads, so a SOAP fault
		// arrives as an ordinary row with "errorcode" set.
		map.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultcode", "errorcode");
		map.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring", "exceptionMessage");
		map.put("/soapenv:Envelope/soapenv:Body/describeGlobalResponse/result/sobjects/name", "tablename");
		map.put("/soapenv:Envelope/soapenv:Body/describeGlobalResponse/result/sobjects/label", "label");
		map.put("/soapenv:Envelope/soapenv:Body/describeGlobalResponse/result/sobjects/labelPlural", "labelPlural");
		map.put("/soapenv:Envelope/soapenv:Body/describeGlobalResponse/result/sobjects/queryable", "queryable");
		// The replicateable flag is exposed under the column name "supportgetdeleted".
		map.put("/soapenv:Envelope/soapenv:Body/describeGlobalResponse/result/sobjects/replicateable", "supportgetdeleted");

		oRequest.setHandler(this);
		// Each sobjects element becomes one row, and collectRowErrors is called back on this
		// handler for each row.
		oRequest.parseResponse(strResponse, map,
				"/soapenv:Envelope/soapenv:Body/describeGlobalResponse/result/sobjects", false);

		//Handle errors
		lastStatus = soapConnection.getLastStatus();
		lastDetail = soapConnection.getLastDetail();
		// The error is raised only after parsing ends, so earlier rows may already have been
		// accepted.
		if (this.errorCode != null)
		{
			throw new ApiException("ListObjects", this.errorMessage);
		}

	}


	@Override
	public void handleRecords(ArrayList<OutputRow> p_oRows) throws ApiException
	{
	}


	@Override
	public void collectRowErrors(RequestContext p_oRC) throws ApiException
	{
		// Get the first record and check for an Errorcode. Create an exception if needed.
		DatabaseObject currentRow = p_oRC.getInputRow();
		// A row without "errorcode" is accepted; a faulted row is never accepted.
		if (currentRow.get("errorcode") == null)
		{
			// Add the support flag
			if (PlatformUtils.sameText(p_oRC.getInputRow().get("tablename"), "contentdocument")
					|| PlatformUtils.sameText(p_oRC.getInputRow().get("tablename"), "contentversion"))
				p_oRC.setAttribute("supportgetdeleted", "true");
			//Good to go.
			p_oRC.acceptRow();
		}
		else
		{
			//Grab the error details from the current row.
			this.errorCode = currentRow.get("errorcode");
			// If several rows carry faults, the last one read wins.
			this.errorMessage = currentRow.get("exceptionMessage");

			if (PlatformUtils.isEmpty(this.errorMessage))
			{
				// A fallback message is used when the fault gives no text, so the exception always
				// has a message.
				this.errorMessage = "Could not get the list of tables from Salesforce. Error Code: " + this.errorCode;
			}
		}

	}

}
