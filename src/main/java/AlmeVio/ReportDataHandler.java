/*
 * Fetches a Salesforce analytics report as JSON, turns it into parser events and emits each data
 * row as positional output. execute resolves the session, logging in when the session id or server
 * URL is missing, builds the report URL, sends a GET or POST, and feeds the response text to a
 * LineWriter with this object as handler. The handler callbacks set flags as elements open and
 * close, collecting cell labels per row in dataRows, detail column names in columnNames and column
 * labels in labelsByColumn. After parsing, execute maps each encoded label to its column position
 * and pushes one output row per collected dataCells block.
 */
package AlmeVio;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ReportDataHandler extends SalesforceConnector implements BulkQueryHandler, SchemaCreator2
{
	/**
	 * Appended to the base URL, followed by the report id, to form the request URL.
	 */
	public static String reportsPath = "services/data/v36.0/analytics/reports/";
	String rowsElement = "rows";
	/**
	 * Cell text equal to this, ignoring case, becomes an empty string in onText.
	 */
	String emptyValue = "\"-\"";
	boolean inRows = false;
	boolean inDataCells = false;
	boolean inLabel = false;
	private boolean inAmount = false;
	/**
	 * Set when the allcolumns attribute is non-empty; then amount text replaces the last cell
	 * added to the current row.
	 */
	private boolean includeAmounts = false;
	boolean inDetailColumnInfo = false;
	boolean inDetailLabel = false;
	boolean inDetailColumns = false;
	/**
	 * Each entry is a Vector holding the cell texts of one dataCells block.
	 */
	Vector dataRows = new Vector();
	Vector currentRow = null;
	/**
	 * Detail column name to its label, filled while inside detailColumnInfo.
	 */
	Hashtable<String, String> labelsByColumn = new Hashtable<String, String>();
	/**
	 * Last element opened inside detailColumnInfo other than dataType or label; the next detail
	 * label text is stored under it.
	 */
	String currentColumn = null;
	/**
	 * Column names in the order listed under detailColumns; this order sets each output row's
	 * positions.
	 */
	Vector columnNames = new Vector();

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void execute(RequestContext rc) throws ApiException
	{
		String reportId = rc.getAttribute("ReportId");

		if (PlatformUtils.isNullOrEmpty(reportId))
			throw Messages.createException("300", "The attribute {0} is required by {1}.", new Object[] { "ReportId", "GetCustomReportRest" });

		// An existing session is reused only when both sessionid and serverurl are supplied;
		// otherwise login(rc) runs before serverUrl and sessionId are read.
		if (PlatformUtils.isNullOrEmpty(rc.getAttribute("sessionid")) || PlatformUtils.isNullOrEmpty(rc.getAttribute("serverurl")))
			login(rc);
		else
		{
			serverUrl = rc.getAttribute("serverurl");
			sessionId = rc.getAttribute("sessionid");
		}
		String reportUrl = rc.getAttribute("reportUrl");
		// Keeps serverUrl up to and including the first "salesforce.com/"; this is the base when
		// no reportUrl is given.
		String domain = serverUrl.substring(0, serverUrl.indexOf("salesforce.com/") + "salesforce.com/".length());
		includeAmounts = !PlatformUtils.isNullOrEmpty(rc.getAttribute("allcolumns"));

		if (PlatformUtils.isNullOrEmpty(reportId))
			throw new ServiceException("Unable to get customer report, please fill the report ID.");
		// The base gets a trailing slash if missing, then reportsPath and the report id.
		if (PlatformUtils.isNullOrEmpty(reportUrl))
			reportUrl = domain;
		if (!reportUrl.endsWith("/"))
			reportUrl += "/";
		reportUrl += ReportDataHandler.reportsPath + reportId;

		HttpRequest request = new HttpRequest(rc.getSettings());
		request.setUrl(reportUrl);
		request.setAccept("application/json");
		request.setContentType("application/json");
		request.setAuthorization("Bearer " + sessionId);
		request.setResponseFormat("json");

		HttpResponse response = new HttpResponse(request);
		String xml = null;
		try
		{
			// A non-empty customReportPostData makes the request a POST with that body; otherwise
			// it is a GET.
			String postData = rc.getAttribute("customReportPostData");
			if (!PlatformUtils.isNullOrEmpty(postData))
			{
				response.setPostData(postData);
				xml = new XmlResponseReader().post(response);
			}
			else
				xml = new XmlResponseReader().get(response);

			// The loops below read what the handler callbacks collected while updateText parsed
			// the response.
			LineWriter writer = new LineWriter();
			writer.setValidate(false);
			writer.setHandler(this);
			writer.updateText(xml);
			// Map each detail column's label to its position in a row
			HashMap map = new HashMap();
			// Labels are CSV-encoded before use as keys; a repeated label keeps the later
			// position.
			for (int i = 0; i < columnNames.size(); i++)
			{
				String column = columnNames.get(i).toString();
				String label = CsvEncoder.encode(labelsByColumn.get(column));
				map.put(label, i);
			}

			DatabaseObject entityRow = rc.getOutput();
			entityRow.setPositional(true);
			// Each row takes the first columnNames.size() cells of a data row, so every data row
			// needs at least that many cells; the same index map is set on each row.
			for (int i = 0; i < dataRows.size(); i++)
			{
				Vector row = new Vector();
				Vector rowValue = (Vector) dataRows.get(i);
				for (int j = 0; j < columnNames.size(); j++)
					row.add(rowValue.get(j).toString());

				entityRow.setColumnIndexes(map);
				entityRow.setRow(row);
				rc.push();
			}
		}
		finally
		{
			// The response is closed whether parsing and output succeed or throw.
			response.close();
		}
	}

	/**
	 * Converts the bytes to text and handles it as a text event.
	 */
	public void parseBytes(byte[] data)
	{
		String text = PlatformUtils.bytesToString(data);
		onText(text);
	}

	@Override
	public void onText(String text)
	{
		// "-" marks an empty cell; other values lose their surrounding quotes
		if (text.equalsIgnoreCase(emptyValue))
			text = "";
		else if (text.length()>=2 && text.startsWith("\"") && text.endsWith("\""))
			text = text.substring(1, text.length()-1);

		// Label text adds a new cell; amount text overwrites the last cell, so an amount replaces
		// the label just before it.
		if (inLabel)
			currentRow.add(text);
		else if (inAmount)
			currentRow.set(currentRow.size() - 1, text);
		// The label is paired with the column opened just before it, then currentColumn is cleared
		// so a later label is not stored under it.
		if (inDetailLabel)
		{
			if (currentColumn != null)
				labelsByColumn.put(currentColumn, text);
			currentColumn = null;
		}
		// Every text inside detailColumns is taken as one column name.
		if (inDetailColumns)
			columnNames.add(text);
	}

	@Override
	public void onStartDocument()
	{
	}

	@Override
	public void onStartElement(String elementName)
	{
		if (elementName.equalsIgnoreCase(rowsElement))
			inRows = true;
		// Each dataCells start inside rows begins a new row.
		if (inRows && elementName.equalsIgnoreCase("dataCells"))
		{
			inDataCells = true;
			currentRow = new Vector();
		}
		// Amounts are tracked only when includeAmounts is on.
		if (inDataCells)
			if (elementName.equalsIgnoreCase("label"))
				inLabel = true;
			else if (includeAmounts && elementName.equalsIgnoreCase("amount"))
				inAmount = true;
		// Inside detailColumnInfo, any element other than dataType or label is taken as a column
		// name, and a label marks the next text as that column's label.
		if (elementName.equalsIgnoreCase("detailColumnInfo"))
			inDetailColumnInfo = true;
		else if (inDetailColumnInfo && !elementName.equalsIgnoreCase("dataType") && !elementName.equalsIgnoreCase("label"))
			currentColumn = elementName;
		else if (inDetailColumnInfo && elementName.equalsIgnoreCase("label"))
			inDetailLabel = true;
		if (elementName.equalsIgnoreCase("detailColumns"))
			inDetailColumns = true;
	}

	@Override
	public void onEndElement(String elementName)
	{
		// rows is tested first, so leaving rows clears inRows before the dataCells test.
		if (elementName.equalsIgnoreCase(rowsElement))
			inRows = false;
		// A row is stored only when dataCells closes while still inside rows.
		if (inRows)
			if (elementName.equalsIgnoreCase("dataCells"))
			{
				inDataCells = false;
				dataRows.add(currentRow);
				currentRow = null;
			}
		// inAmount is cleared whether or not includeAmounts is on.
		if (inDataCells)
			if (elementName.equalsIgnoreCase("label"))
				inLabel = false;
			else if (elementName.equalsIgnoreCase("amount"))
				inAmount = false;
		// detailColumnInfo is cleared before the label test, so inDetailLabel is reset only by a
		// label that closes inside it.
		if (elementName.equalsIgnoreCase("detailColumnInfo"))
			inDetailColumnInfo = false;
		if (inDetailColumnInfo && elementName.equalsIgnoreCase("label"))
			inDetailLabel = false;
		if (elementName.equalsIgnoreCase("detailColumns"))
			inDetailColumns = false;
	}

	@Override
	public void onCdata(String cdata)
	{
	}

	@Override
	public void onEndDocument()
	{
	}

	@Override
	public void onComment(String comment)
	{
	}
}
