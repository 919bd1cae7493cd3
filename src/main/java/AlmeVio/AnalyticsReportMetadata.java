/*
 * Fetches a report's describe document from the Salesforce Analytics REST API and turns its detail
 * column entries into output rows. execute logs in or reuses a given session, builds the describe
 * URL, reads the JSON and runs a MetadataExtractor with this object as listener. collectRowErrors
 * reads each extracted row's label and datatype into the shared columns list. After extraction,
 * execute emits one row per collected column, with its name, mapped type and internal name.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * 
 * <p><b>AnalyticsReportMetadata</b> connector
 * function class</p>
 *
 */
public class AnalyticsReportMetadata extends SalesforceConnector implements
		RecordHandler, Operation {

	private static final String REPORTS_PATH = "services/data/v29.0/analytics/reports/";
	private final ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	private int labelIndex = -1;
	private int datatypeIndex = -1;

	public AnalyticsReportMetadata() {
	}

	/***
	 * Retrieves the column metadata of a report and emits one row
	 * per column.
	 * @param inputRecord Input record
	 */
	@Override
	public void execute(RequestContext inputRecord)
			throws ConnectorException {
		// Login to SFDC and retrieve session ID
		if (PlatformUtils.isBlank(inputRecord.getInputValue("sessionid"))
				|| PlatformUtils.isBlank(inputRecord
						.getInputValue("serverurl"))) {
			// A blank session ID or server URL triggers a fresh login; otherwise both given values
			// are reused.
			login(inputRecord);
		} else { // use already logged in sessionid and serverurl
			serverUrl = inputRecord.getInputValue("serverurl");
			sessionId = inputRecord.getInputValue("sessionid");
		}

		// 1. Issue Analytics REST API call
		String customerReportUrl = inputRecord.getInputValue("reportUrl");
		String reportId = inputRecord.getInputValue("reportId");

		String tmp = serverUrl;
		String serverInstanceUrl = tmp.substring(0, tmp.indexOf("salesforce.com/")
				+ "salesforce.com/".length());
		if (PlatformUtils.isBlank(reportId))
			throw new BatchException(
					"Unable to get customer report, please fill the report ID.");
		if (PlatformUtils.isBlank(customerReportUrl))
			customerReportUrl = serverInstanceUrl;
		if (!customerReportUrl.endsWith("/"))
			customerReportUrl += "/";
		customerReportUrl += REPORTS_PATH;
		final String actualUrl = customerReportUrl + reportId + "/describe";

		HttpRequest httpRequest = new HttpRequest(inputRecord.getCurrentRow());
		httpRequest.setUrl(actualUrl);
		httpRequest.setAuthorization("Bearer " + sessionId);
		httpRequest.setOption("UsePlatformHTTPClient=false");
		httpRequest.setFormat("json");
		HttpCall httpCall = new HttpCall(httpRequest);

		try {
			HttpResponseReader reader = new HttpResponseReader();
			String json = reader.read(httpCall);

			// 2. Extract the column metadata elements
			MetadataExtractor extractor = new MetadataExtractor(inputRecord);
			extractor.setHeaderEnabled(true);
			extractor.setTrimValues(false);
			extractor.setSkipEmpty(false);
			extractor.setCollectColumns(true);
			// The extractor gets this object as its listener, and columns is read only after
			// extract returns.
			extractor.setListener(this);

			// The path selects each child element under detailColumnInfo.
			extractor.extract(json,
					"/json/reportExtendedMetadata/detailColumnInfo/*");

			// Emit one row per collected column
			final OutputRow out = inputRecord.getInputRow();
			out.setHeaderRow(true);
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("columnname", 0);
			map.put("datatype", 1);
			map.put("internalname", 2);
			// Output columns are fixed at indexes 0 to 2. Each ColumnInfo overwrites them, and
			// emitRow sends one row.
			out.setColumnIndexes(map);
			out.setRowValues(new Vector());
			for (ColumnInfo ci : columns) {
				out.set(0, ci.name);
				out.set(1, ci.dataType);
				out.set(2, ci.repeatElementName);
				inputRecord.emitRow();
			}
		} finally {
			// The HTTP call is closed even when reading, extracting or emitting throws.
			httpCall.close();
		}
	}

	@Override
	public void collectRowErrors(InputRecord inputRecord)
			throws ConnectorException {
		final OutputRow out = inputRecord.getInputRow();
		// The indexes are looked up on the first call and cached. If there is no datatype column,
		// its index stays -1 and is looked up again on later calls, with "string" used meanwhile.
		if (labelIndex == -1 || datatypeIndex == -1) {
			labelIndex = out.indexOf("label");
			datatypeIndex = out.indexOf("datatype");
		}
		String name = out.get(labelIndex);
		// Rows without a label are skipped. The label is CSV-encoded and its type mapped before
		// the column is stored.
		if (name != null) {
			String dataType = (datatypeIndex != -1) ? out.get(datatypeIndex)
					: "string";
			columns.add(new ColumnInfo(CsvEncoder.encode(name),
					mapDataType(dataType),
					out.getAttribute("json:repeatelementname")));
		}
	}

	/**
	 * currency maps to double, date and datetime keep their names, and anything else becomes
	 * string.
	 */
	private String mapDataType(String dataType) {
		String ret = "string";
		if (dataType.equals("currency"))
			ret = "double";
		else if (dataType.equals("date"))
			ret = "date";
		else if (dataType.equals("datetime"))
			ret = "datetime";
		return ret;
	}

	/**
	 * Return the name of the created source. No source should be created -&gt;
	 * return null.
	 */
	@Override
	public String getSourceName() {
		return null;
	}

	/**
	 * One collected report column: the encoded label, the mapped type, and the JSON repeat element
	 * name emitted as internalname.
	 */
	public static class ColumnInfo {
		public String name;
		public String dataType;
		public String repeatElementName;

		public ColumnInfo(String name, String dataType, String repeatElementName) {
			this.name = name;
			this.dataType = dataType;
			this.repeatElementName = repeatElementName;		
		}
	}

}
