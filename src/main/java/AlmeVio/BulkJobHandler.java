/*
 * Creates a bulk ingest job over REST for one object. createJob reads and validates the inputs and
 * builds a JSON job definition. For multipart requests it also reads a CSV file and wraps the
 * definition and the CSV in one multipart body. It posts the body to an ingest endpoint derived
 * from the SOAP server URL, then parses the JSON reply with this instance as the parser's row
 * handler. collectRowErrors, the RowErrorCollector method, copies the job fields of the current
 * input row into named outputs and pushes one row.
 */
package AlmeVio;

import java.util.HashMap;
import java.util.Vector;

public class BulkJobHandler extends SalesforceConnector implements RowErrorCollector, SchemaCreator2 {

	public BulkJobHandler() {
	}
	@Override
	public void createJob(RequestContext context) throws ConnectorException {
		String objectName = context.getInput("objectName");
		// Lowercased so that any casing of insert, update, upsert or delete passes the check
		// below.
		String action = context.getInput("action").toLowerCase();
		String externalIdColumn = context.getInput("externalIdColumn");
		// Null or empty inputs fall back to LF and COMMA; any other value is sent as given.
		String lineEnding = PlatformUtils.isNullOrEmpty(context.getInput("lineEnding")) ? "LF" : context.getInput("lineEnding");
		String columnDelimiter = PlatformUtils.isNullOrEmpty(context.getInput("columnDelimiter")) ? "COMMA" : context.getInput("columnDelimiter");
		String contentType = "CSV";
		boolean multiPartRequest = PlatformUtils.toBoolean(context.getInput("MultiPartRequest"), false);
		String csvContent = null;
		String csvFilePath = null;

		// Only multipart requests read a file. Otherwise csvContent stays null and only the JSON
		// job definition is sent.
		if (multiPartRequest) {
			csvFilePath = context.getInput("CSVFilePath");

			if (PlatformUtils.isNullOrEmpty(csvFilePath))
				throw Messages.createException("", "A path for the CSV file must be specified if we are dealing with multipart requests.");

			if (!PlatformUtils.fileExists(csvFilePath))
				throw Messages.createException("", "The file '{0}' does not exist.", csvFilePath);

			csvContent = PlatformUtils.readFile(csvFilePath);
		}

		// action must be either insert, update, upsert, delete

		if (!(action.equals("insert") || 
					action.equals("update") ||
					action.equals("upsert") ||
					action.equals("delete")))
			throw Messages.createException("QueryException", "Invalid action. Action must be either insert, update, upsert, or delete.");

		// externalIdFieldName is written only for upsert; an externalIdColumn given with any other
		// action is ignored.
		boolean setExternalId = false;
		if (action.equals("upsert")) {
			// required field
			if (PlatformUtils.isNullOrEmpty(externalIdColumn))
				throw Messages.createException("QueryException", "You must set an ExternalIdColumn to perform an Upsert action.");
			setExternalId = true;
		}

		// Runs before serverUrl and sessionId are read to build the request below.
		ensureSession(context);

		String body = "";
		JsonBuilder mJson = new JsonBuilder();

		mJson.put("/json/object", objectName, JsonValueType.STRING);
		mJson.put("/json/contentType", contentType, JsonValueType.STRING);
		mJson.put("/json/operation", action, JsonValueType.STRING);
		mJson.put("/json/lineEnding", lineEnding, JsonValueType.STRING);
		mJson.put("/json/columnDelimiter", columnDelimiter, JsonValueType.STRING);

		if (setExternalId) {
			mJson.put("/json/externalIdFieldName", externalIdColumn, JsonValueType.STRING);
		}

		body = mJson.toString();
		// The JSON text is already held in body, so clearing the builder loses nothing.
		mJson.clear();

		// Default values
		String succ = "application/json";
		String sendStr = "application/json; charset=UTF-8";

		if (multiPartRequest) {
			// the job definition and the CSV content go in one multipart body
			StringBuilder sbBody = new StringBuilder();
			// The literal BOUNDARY marker must match the boundary named in the content type set at
			// the end of this block.
			sbBody.append(	"--BOUNDARY\r\n" +
										"Content-Type: application/json\r\n" + 
										"Content-Disposition: form-data; name=\"job\"\r\n\r\n");

			sbBody.append(body).append("\r\n\r\n");
			sbBody.append(	"--BOUNDARY\r\n" +
					"Content-Type: text/csv\r\n" +
					"Content-Disposition: form-data; name=\"content\"; filename=\"content\"\r\n\r\n");


			sbBody.append(csvContent);
			sbBody.append("--BOUNDARY--");

			body = sbBody.toString();

			sendStr = "multipart/form-data; boundary=BOUNDARY";
		}

		HttpRequest requistRecord = new HttpRequest(context.getCurrentRow());
		// A server URL of the form <base>/Soap/... becomes <base>/data/v43.0/jobs/ingest. If
		// "/Soap/" is absent, indexOf returns -1 and substring throws.
		requistRecord.setUrl(serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/data/v43.0/jobs/ingest");

		requistRecord.setContentType(sendStr);
		requistRecord.setAccept(succ);
		requistRecord.setAuthorization("Bearer " + sessionId);

		HttpResponse result = new HttpResponse(requistRecord);

		// The finally block closes the response even when sending, reading or parsing throws.
		try {
			result.send(body);
			XmlResponseReader reader = new XmlResponseReader();

			String response = reader.readBody(result);

			JsonResultParser jsonRS = new JsonResultParser(context);
			// Parsed rows are pushed through this instance without raw data and with arrays left
			// unflattened, starting at the "/json" root.
			jsonRS.setPushRows(true);
			jsonRS.setRowHandler(this);
			jsonRS.setIncludeRawData(false);
			jsonRS.setFlattenArrays(false);
			jsonRS.setFormat("json");

			jsonRS.parse(response, "/json");
		} finally {
			result.close();
		}
	}

	@Override
	public void collectRowErrors(RequestContext context) throws ConnectorException {
		fillJobResult(context);
	}

	@Override
	public String getSoapName() {
		// Returns null; this connector gives no SOAP name.
		return null;
	}

/**
 * Every value is read before the input row's params and values are replaced with empty
 * collections, since the reads would find nothing afterwards. The nine fields are then set as
 * outputs and emitted as a single row.
 */
private void fillJobResult(RequestContext context) throws ConnectorException
{
	//just map those info to the context fields
	String id = context.getInputRow().getValue("Id");
	String state = context.getInputRow().getValue("State");
	String jobType = context.getInputRow().getValue("jobType");
	String contentUrl = context.getInputRow().getValue("contentUrl");
	String contentType = context.getInputRow().getValue("contentType");
	String createdDate = context.getInputRow().getValue("createdDate");
	String createdById = context.getInputRow().getValue("createdById");
	String concurrencyMode = context.getInputRow().getValue("concurrencyMode");
	String systemModStamp = context.getInputRow().getValue("systemModStamp");
	
	context.getInputRow().setParams(new HashMap());
	
	context.getInputRow().setValues(new Vector());

	context.setOutput("ID",id);
	context.setOutput("State",state);
	context.setOutput("JobType",jobType);
	context.setOutput("ContentUrl",contentUrl);
	context.setOutput("ContentType",contentType);
	context.setOutput("CreatedDate",createdDate);
	context.setOutput("CreatedById",createdById);
	context.setOutput("ConcurrencyMode",concurrencyMode);
	context.setOutput("SystemModStamp",systemModStamp);
	
	context.pushRow();
}
}
