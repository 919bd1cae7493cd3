/*
 * Runs a describeSObject SOAP call for one object and turns its child relationships into
 * comma-joined attribute lists. initialize validates the input, reuses a session from the input or
 * logs in, sends the request, and parses the response twice: once through XPath bindings to detect
 * a fault and build five parallel lists, and once over the fields elements with this object as
 * listener. collectRowErrors stamps those lists and the object name onto each row that passes the
 * field filter and emits it, so it depends on initialize having run first.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DescribeObjectOperation extends SalesforceConnector implements ConnectorContract, Operation {

	/**
	 * These five builders stay aligned by position: entry n of each describes the nth child
	 * relationship row.
	 */
	private StringBuilder childTableNames = new StringBuilder();
	private StringBuilder childFieldNames = new StringBuilder();
	private StringBuilder relationshipNames = new StringBuilder();
	private StringBuilder cascadeDeleteFlags = new StringBuilder();
	private StringBuilder deprecatedFlags = new StringBuilder();
	private String fieldFilter = "";
	private String objectName = "";
	private String requestedObjectName = "";

	@Override
	public void collectRowErrors(InputRecord inputRecord) throws ApiException {
		// An empty fieldname input lets every row through; otherwise only rows whose name
		// attribute equals it, ignoring case.
		if (PlatformUtils.isEmpty(fieldFilter)
				|| fieldFilter.equalsIgnoreCase(inputRecord.getCurrentRow().getAttribute("name"))) {
			inputRecord.setAttribute("relationshipnames", relationshipNames.toString());
			inputRecord.setAttribute("childtableRelatedFields", childFieldNames.toString());
			inputRecord.setAttribute("childtables", childTableNames.toString());
			inputRecord.setAttribute("cascadeDeletes", cascadeDeleteFlags.toString());
			inputRecord.setAttribute("deprecatedAndHiddens", deprecatedFlags.toString());
			inputRecord.setAttribute("tablename", objectName);
			inputRecord.setAttribute("objectname", objectName);
			inputRecord.emitRow();
		}

	}

	@Override
	public void handleRecords(ArrayList<OutputRow> batch) throws ApiException {
	}

	@Override
	public String getRawName() {
		return null;
	}

	@Override
	public void initialize(InputRecord inputRecord) throws ApiException {
		input = inputRecord;

		soapConnection = new SoapClient(inputRecord);
		objectName = inputRecord.getAttribute("objectname");
		requestedObjectName = objectName;
		fieldFilter = inputRecord.getAttribute("fieldname");

		// A missing objectname fails: with pushtablenameas set the error is ErrorCodeException 500
		// naming TableName, otherwise a DescribeObjectException with a fixed message.
		if (PlatformUtils.isEmpty(objectName)) {

			if (!PlatformUtils.isEmpty(inputRecord.getAttribute("pushtablenameas")))
				throw new ErrorCodeException("500", new String[]{"TableName"});

			throw Messages.createException("DescribeObjectException",
					"The input attribute 'objectname' must be specified.");
		}
		// The input's session is reused only when both sessionid and serverurl are non-empty;
		// otherwise login runs, which needs the input to be a RequestContext or the cast throws
		// ClassCastException.
		if (inputRecord.getAttribute("sessionid") == null || inputRecord.getAttribute("sessionid").equals("")
				|| inputRecord.getAttribute("serverurl") == null
				|| inputRecord.getAttribute("serverurl").equals("")) {
			login((RequestContext) inputRecord);
		} else {
			serverUrl = inputRecord.getAttribute("serverurl");
			sessionId = inputRecord.getAttribute("sessionid");
		}
		soapConnection.reset();
		soapConnection.setEnvelope(true);
		soapConnection.setNamespace("urn:enterprise.soap.sforce.com");
		soapConnection.setUrl(serverUrl);
		soapConnection.setMethod("describeSObject");

		soapConnection.addParameter("sObjectType", objectName);
		{
			soapConnection.setSoapHeader(
					"<SessionHeader xmlns=\"urn:enterprise.soap.sforce.com\"><sessionId>"
							+ sessionId + "</sessionId></SessionHeader>");
		}

		soapConnection.send();

		String cachedXMLResponse = soapConnection.getResponse();
		lastStatus = soapConnection.getLastStatus();
		lastDetail = soapConnection.getLastDetail();

		XmlRecordParser opInput = new XmlRecordParser(inputRecord);

		opInput.setContentType("text/xml; charset=utf-8");

		{

			// Each XPath maps to a row attribute and childRelationships is the aggregation path;
			// the loop below reads each resulting row as one child relationship.
			Hashtable binds = new Hashtable();
			binds.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultcode", "errorcode");
			binds.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring", "exceptionMessage");
			binds.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/name", "objectName");

			binds.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/childSObject", "childSObject");
			binds.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/field", "field");
			binds.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/relationshipName", "relationshipName");
			binds.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/cascadeDelete", "cascadeDelete");
			binds.put("/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships/deprecatedAndHidden", "deprecatedAndHidden");

			String pathToAggregate = "/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/childRelationships";

			ArrayList pathscollection = new ArrayList();
			pathscollection.add(pathToAggregate);

			opInput.setBindings(binds, pathscollection, false);

			opInput.parse(cachedXMLResponse);

			ArrayList<OutputRow> rows = opInput.getRows();

			// A fault is checked only on the first row; its faultcode raises
			// DescribeObjectException carrying the faultstring text.
			if (rows.size() > 0) {

				OutputRow row = rows.get(0);
				String errorCode = row.getAttribute("errorcode");
				if (errorCode != null) {

					throw new ApiException("DescribeObjectException", row.getAttribute("exceptionMessage"));
				}

				boolean isFirst = true;
				Iterator<OutputRow> i = rows.iterator();

				while (i.hasNext()) {
					row = i.next();

					String chldObject = row.getAttribute("childSObject");
					String chldField = row.getAttribute("field");

					String chldRlshpName = row.getAttribute("relationshipName");
					String chldCasDel = row.getAttribute("cascadeDelete");
					String chldDelD = row.getAttribute("deprecatedAndHidden");
					// Overwritten on every row, so after the loop objectName holds the value from
					// the last row.
					objectName = row.getAttribute("objectName");

					// The separator goes in before every row but the first even when the row's
					// value is null, so an absent value leaves an empty slot: children A with
					// field X and B without one give childtables A,B and childtableRelatedFields
					// X, with a trailing comma.
					if (!isFirst) {
						childTableNames.append(",");
						childFieldNames.append(",");
						relationshipNames.append(",");
						cascadeDeleteFlags.append(",");
						deprecatedFlags.append(",");
					}
					isFirst = false;

					if (chldObject != null)
						childTableNames.append(chldObject);
					if (chldField != null)
						childFieldNames.append(chldField);
					if (chldRlshpName != null)
						relationshipNames.append(chldRlshpName);
					if (chldCasDel != null)
						cascadeDeleteFlags.append(chldCasDel);
					if (chldDelD != null)
						deprecatedFlags.append(chldDelD);

				}

			}
		}
		{
			// The second pass feeds the fields records to this object as listener, with strict
			// checking turned off.
			XmlRecordParser opInput1 = new XmlRecordParser(inputRecord);
			opInput1.setListener(this);
			opInput1.setStrict(false);
			opInput1.parseRecords(cachedXMLResponse,
					(Hashtable) null,
					"/soapenv:Envelope/soapenv:Body/describeSObjectResponse/result/fields",
					true);
		}
	}
}
