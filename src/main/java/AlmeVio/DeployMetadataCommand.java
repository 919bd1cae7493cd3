/*
 * Sends a metadata SOAP request whose body is the caller's "query" input and turns the reply into
 * rows. ensureSession runs first, because the endpoint and the session header are built from the
 * serverUrl, metadataServerUrl and sessionId fields of the SalesforceConnector base. By default a
 * SoapResultHandler streams the reply and cuts it into records at the "repeatelementPath" path.
 * When "deployDetails" is true, the whole reply is buffered instead, and an XmlRowParser maps
 * test-run and per-component results from a deploy-status response to named columns. In that case
 * this command is the row handler, and collectRowErrors accepts each row it is given.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Hashtable;

public class DeployMetadataCommand extends SalesforceConnector implements SchemaCreator2, MetadataCommand
{

	@Override
	public void execute(RequestContext p_oRC) throws ApiException
	{
		// Initialize some local variables
		Object soapResult = null;
		Object objElement = null;
		
		//Logon
		ensureSession(p_oRC);		
		
		// Namespace, prefix, URL and action are set on the connection before its header is read,
		// so the later steps work on a configured connection.
		soapConnection.setNamespace("http://soap.sforce.com");
		soapConnection.setPrefix("");
		soapConnection.setUrl(serverUrl);
		soapConnection.setAction("2006/04/metadata/MetadataPortType/retrieveRequest");
		
		//Retrieve the path of the metadata endpoint
		// The endpoint of a kept session, else the one the login just above gave, else (a sign-in at
		// the token endpoint gives none) the server URL's instance's; it overrides the URL set just above.
		metadataServerUrl = PlatformUtils.firstNonBlank(p_oRC.getAttribute("metadataServerUrl"),
				PlatformUtils.firstNonBlank(metadataServerUrl, serverUrl.replace("/Soap/c/", "/Soap/m/")));
		soapConnection.setUrl(metadataServerUrl);
		
		// Used only by the default branch, as the path of the repeating element that marks each
		// record.
		String strRepeats = p_oRC.getAttribute("repeatelementPath");
		
		//Query
		String strRequest = p_oRC.getValue("query");		
		// The query input is the request body and is passed through unchanged.
		soapConnection.setBody(strRequest);	
		
		// Declares the met and xsi prefixes, so a body written against the metadata namespace can
		// use them.
		soapConnection.addNamespace("met","http://soap.sforce.com/2006/04/metadata");
		soapConnection.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		// The existing header text is read, the SessionHeader is appended to it, and the result is
		// written back, so anything already in the header is kept.
		String strSoap = soapConnection.getHeader();
		
		// Insert the session ID
		strSoap += "<SessionHeader xmlns=\"http://soap.sforce.com/2006/04/metadata\"><sessionId>"
				+ sessionId + "</sessionId></SessionHeader>";
		soapConnection.setHeader(strSoap);
		
		// A missing or non-boolean deployDetails counts as false and selects the streaming branch.
		if (!PlatformUtils.toBoolean(p_oRC.getAttribute("deployDetails"), false))
		{
			//SOAP call
			SoapResultHandler oHandler = new SoapResultHandler(p_oRC);
			// The "connection" object must be a ConnectionInfo, or the cast fails; the handler
			// logs errors through its logger.
			oHandler.setErrorListener(((ConnectionInfo)p_oRC.getObject("connection")).getLogger());
			oHandler.setRecordPath(strRepeats);
			ErrorHandler oErrorHandler = (ErrorHandler)oHandler;

			soapConnection.setResponseHandler(oErrorHandler);

			// Keep-alive is on only when usehttpkeepalive reads as true.
			soapConnection.setKeepAlive(PlatformUtils.toBoolean(p_oRC.getAttribute("usehttpkeepalive"), false));

			oErrorHandler.complete();


			//Handle errors
			lastStatus = soapConnection.getLastStatus();			
			lastDetail = soapConnection.getLastDetail();

			soapConnection.close();
		}
		else
		{
			// Buffering makes getResponse return the full reply text, which the row parser needs.
			soapConnection.setBufferResponse(true);
			soapConnection.send();
			String strResponse = soapConnection.getResponse();
			
			XmlRowParser oHttpRequest = new XmlRowParser(p_oRC);
			// Parsed rows come back to this command's collectRowErrors.
			oHttpRequest.setRowHandler(this);
			// Each key is an element path in the reply and each value is the output column it
			// fills.
			Hashtable<String, String> oCols = new Hashtable<String, String>();
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/runTestResult/totalTime", "TotalTime");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/runTestResult/numTestsRun", "NumTestsRun");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/runTestResult/numFailures", "NumFailures");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/changed", "ComponentFailures_changed");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/componentType", "ComponentFailures_componentType");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/created", "ComponentFailures_created");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/createdDate", "ComponentFailures_createdDate");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/deleted", "ComponentFailures_deleted");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/fileName", "ComponentFailures_fileName");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/fullName", "ComponentFailures_fullName");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/problem", "ComponentFailures_problem");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/problemType", "ComponentFailures_problemType");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/success", "ComponentFailures_success");

			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/changed", "ComponentSuccesses_changed");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/componentType", "ComponentSuccesses_componentType");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/created", "ComponentSuccesses_created");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/createdDate", "ComponentSuccesses_createdDate");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/deleted/", "ComponentSuccesses_deleted");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/fileName", "ComponentSuccesses_fileName");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/fullName", "ComponentSuccesses_fullName");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/id", "ComponentSuccesses_id");
			oCols.put("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/success", "ComponentSuccesses_success");
			
			oHttpRequest.setColumnMap(oCols);
			// Marks componentFailures and componentSuccesses as repeating elements, so each
			// failure or success element is read as its own record.
			ArrayList<String> arRepeats = new ArrayList<String>();
			arRepeats.add("/Envelope/Body/checkDeployStatusResponse/result/details/componentFailures/");
			arRepeats.add("/Envelope/Body/checkDeployStatusResponse/result/details/componentSuccesses/");
			oHttpRequest.setRepeatPaths(arRepeats);
			oHttpRequest.parse(strResponse);
		}
	}
	
	/**
	 * No fault check here: every row handed in is accepted.
	 */
	@Override
	public void collectRowErrors(RequestContext p_oRC) throws ApiException {
		//Mark the row as successful
		p_oRC.acceptRow();		
		
	}
	
	/**
	 * Returns null; execute sets its SOAP action directly on the connection.
	 */
	@Override
	public String getSoapAction() {
		return null;
	}
}
