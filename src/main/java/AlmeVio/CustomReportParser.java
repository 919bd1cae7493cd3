/*
 * Fetches one analytics report with its detail rows as JSON, feeds the response to a streaming
 * parser with this object as handler, and pushes each parsed row as an output record. The parse
 * callbacks share flags that track which element is open: cells under rows/dataCells become row
 * values, names under detailColumnInfo map to their labels, and values under detailColumns give
 * the column order. The column map and rows exist only after that parse.
 */
package AlmeVio;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fetches a custom analytics report and parses its results.
 */
public class CustomReportParser extends SalesforceConnector implements BulkQueryHandler, SchemaCreator2
{

  /** Path of the analytics reports API. */
  public static String reportsPath = "services/data/v29.0/analytics/reports/";

  /** Element name of the report rows. */
  String rowsKey = "rows";

  /** Value that stands for an empty cell. */
  String emptyMarker = "\"-\"";

  /** Parsing flag. */
  boolean inRows=false;

  /** Parsing flag. */
  boolean inDataCells=false;

  /** Parsing flag. */
  boolean inLabel=false;

  /** Parsing flag. */
  private boolean inAmount = false;

  /** Whether cell amounts replace cell labels. */
  private boolean includeAllColumns = false;

  /** Parsing flag. */
  boolean inDetailColumnInfo=false;

  /** Parsing flag. */
  boolean inDetailLabel = false;

  /** Parsing flag. */
  boolean inDetailColumns = false;

  /** List of rows. */
  Vector rowList = new Vector();

  /** Current row. */
  Vector currentRow = null;

  /** Map from column name to its label. */
  Hashtable<String, String> labelToColumn = new Hashtable<String, String>();

  /** Column whose label is read next. */
  String pendingLabel = null;

  /** List of column names. */
  Vector columnNames = new Vector();
  
  /** {@inheritDoc} */
  @Override
  public String getSessionInfo()
  {
    return null;
  }
  
  /**
   * Get the results of a custom analytics report.
   * @param requestContext the request context
   */
  @Override
  public void execute(
    RequestContext               requestContext
  ) throws ApiException    
  {

    String reportId = requestContext.getAttribute("ReportId");
    if (PlatformUtils.isNullOrEmpty(reportId))
    {
      throw ErrorFactory.create(
        "300",
        "The attribute {0} is required by {1}.",
        new Object[] { "ReportId", "GetCustomReportRest" });
    }

    // A missing session id or server URL triggers a fresh login; otherwise both given values are
    // reused as the instance URL and bearer token.
    if (
      (PlatformUtils.isNullOrEmpty(requestContext.getAttribute("sessionid")))
      || (PlatformUtils.isNullOrEmpty(requestContext.getAttribute("serverurl"))))
    {
      login(requestContext);
    }
    else
    {
      instanceUrl =
        requestContext.getAttribute("serverurl");
      sessionId =
        requestContext.getAttribute("sessionid");        
    }

    String reportUrl = requestContext.getAttribute("reportUrl");
    String serverUrl =
      requestContext.getAttribute("serverurl");
    // Keeps the server URL up to and including the first "salesforce.com/", used as the request
    // root when reportUrl is not given.
    String baseUrl = serverUrl.substring(0, serverUrl.indexOf("salesforce.com/") + "salesforce.com/".length());

    String allColumns = requestContext.getAttribute("allcolumns");
    // Any non-empty allcolumns value turns on replacing cell labels with cell amounts during the
    // parse.
    includeAllColumns = !PlatformUtils.isNullOrEmpty(allColumns);

    if (PlatformUtils.isNullOrEmpty(reportId))
    {
      throw new ValidationException("Unable to get customer report, please fill the report ID.");
    }


    if (PlatformUtils.isNullOrEmpty(reportUrl))
    {
      reportUrl = baseUrl;
    }

    if (!reportUrl.endsWith("/"))
    {
      reportUrl += "/";
    }
    
    String fullPath = reportUrl + reportsPath;

    String requestUrl = fullPath + reportId + "?includeDetails=true";
    HttpRequest request =
      new HttpRequest(requestContext.getSettings());
    request.setOther("UsePlatformHTTPClient=false");
    request.setUrl(requestUrl);
    request.setAuthorization("Bearer " +sessionId);
    request.setFormat("json");
    HttpResponse response = new HttpResponse(request);
    try
    {

      // The response text goes to the parser below, which calls back into onStartElement, onValue
      // and onEndElement to fill rowList, labelToColumn and columnNames.
      String xml = new XmlResponseReader().read(response);

      LineWriter parser = new LineWriter();
      parser.setStrict(false);
      parser.setHandler(this);
      parser.updateText(xml);

      HashMap columnsToSet = new HashMap();
      // Maps each detail column's label, passed through CsvEncoder, to the column's position,
      // which is also the cell index used in every row.
      for (int i=0;i<columnNames.size();i++)
      {
        String label = columnNames.get(i).toString();
        columnsToSet.put( CsvEncoder.encode(labelToColumn.get(label)), i);
      }

      DatabaseObject table = requestContext.getOutputObject();
      table.setOverwrite(true);

      for (int i=0;i<rowList.size();i++)
      {
        Vector values = new Vector();
        Vector rowValues = (Vector)rowList.get(i);
        // Only the first columnNames.size() cells of each row are taken, in order, so cells line
        // up with the column map by position.
        for (int j=0;j<columnNames.size();j++)
        {
          values.add(rowValues.get(j).toString());
        }
        // Overwrite mode and the same column map are applied to the output object, which is then
        // filled and pushed once per report row.
        table.setColumnMap(columnsToSet);
        table.setValues(values);        
        requestContext.pushOutput();
      }  


    }
    finally
    {
      response.close();
    }

  }  

  /** Parses the given bytes as a value. */
  public void parseBytes(byte[] data) 
  {
    //parse the data
    String toBeParsed = PlatformUtils.bytesToString(data);
    onValue(toBeParsed);
  }
  
  /** {@inheritDoc} */
  @Override
  public void onStartDocument() 
  {
  }
  
  /** {@inheritDoc} */
  @Override
  public void onValue(String value) 
  {
    // The empty marker is compared with its quotes, so a quoted dash becomes an empty string; any
    // other quoted value loses one quote at each end.
    if (value.equalsIgnoreCase(emptyMarker))
    {
      value = "";
    }
    else if ((value.length() >= 2) && (value.startsWith("\"")) && (value.endsWith("\"")))
    {
      //Trim off quotes
      value = value.substring(1, value.length() - 1);
    }

    if (inLabel)
    {
      currentRow.add(value);
    }
    else if (inAmount)
    {
      // With amounts enabled, the amount overwrites the most recently added cell of the current
      // row, the one filled from the last label value.
      currentRow.set(currentRow.size()-1, value);    
    }

    // A label value inside detailColumnInfo is stored under the element name recorded just before
    // it; the pending name is then dropped so a second label is not paired with it.
    if (inDetailLabel)
    {
      if (pendingLabel != null)
      {
        labelToColumn.put(pendingLabel, value);
      }
      pendingLabel = null;
    }

    if (inDetailColumns)
    {
      columnNames.add(value);
    }
  }  

  /** 
   * {@inheritDoc} 
   */
  @Override
  public void onStartElement(String name) 
  {
    if (name.equalsIgnoreCase(rowsKey))
    {
      inRows = true;
    }
    if (inRows && name.equalsIgnoreCase("dataCells"))
    {
      inDataCells = true;
      currentRow = new Vector();
    }
    if (inDataCells)
    {
      if (name.equalsIgnoreCase("label"))
      {
        inLabel = true;
      }
      else if (includeAllColumns && name.equalsIgnoreCase("amount"))
      {
        inAmount = true;
      }
    }

    // Inside detailColumnInfo, any element other than dataType or label is taken as a column name
    // whose label follows; this branch order keeps the detailColumnInfo element itself from being
    // taken as a name.
    if (name.equalsIgnoreCase("detailColumnInfo"))
    {
      inDetailColumnInfo = true;
    }
    else if (inDetailColumnInfo && !name.equalsIgnoreCase("dataType") && !name.equalsIgnoreCase("label"))
    {
      pendingLabel = name;
    }
    else if (inDetailColumnInfo && name.equalsIgnoreCase("label"))
    {
      inDetailLabel = true;
    }

    if (name.equalsIgnoreCase("detailColumns"))
    {
      inDetailColumns = true;
    }

  }
  
  /** {@inheritDoc} */
  @Override
  public void onEndElement(String  name) 
  {
    if (name.equalsIgnoreCase(rowsKey))
    {
      inRows = false;
    }
    // Runs after the rows check, so a dataCells end is recorded only while rows is still open; the
    // finished row is appended to rowList.
    if (inRows && name.equalsIgnoreCase("dataCells"))
    {
      inDataCells = false;
      rowList.add(currentRow);
      currentRow = null;
    }    

    if (inDataCells)
    {
      if (name.equalsIgnoreCase("label"))
      {
        inLabel = false;
      }
      else if (name.equalsIgnoreCase("amount"))
      {
        inAmount = false;
      }
    }    

    if (name.equalsIgnoreCase("detailColumnInfo"))
    {
      inDetailColumnInfo = false;
    }
    if (inDetailColumnInfo && name.equalsIgnoreCase("label"))
    {
      inDetailLabel = false;
    }

    if (name.equalsIgnoreCase("detailColumns"))
    {
      inDetailColumns = false;
    }

  }  
  
  /** {@inheritDoc} */
  @Override
  public void onEntityRef(String name) 
  {
  }

  /** {@inheritDoc} */
  @Override
  public void onEndDocument() 
  {
  }

  /** {@inheritDoc} */
  @Override
  public void onComment(String content) 
  {
  }
  
}
