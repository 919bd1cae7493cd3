/*
 * Writes an .rsd schema file for a table into the connection's Location folder. With a SOQL
 * attribute it runs the query limited to one row, gathers the returned column names through
 * collectColumns, and builds a script that stores the query, alias mapping and source table.
 * Without one it rebuilds the table's metadata minus rss: extra info and writes the schema from
 * that. Both paths reject table names whose file would fall outside the folder, and both report
 * success, the file path and an info message on the context.
 */
package AlmeVio;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SchemaCreator extends SalesforceOperations
implements ReportAction, SchemaCreator2
{

  private Vector<String> columnNames = new Vector<String>();
  private StringBuilder aliasMapping = new StringBuilder();

  @Override
  public void execute(RequestContext context) throws ApiException {
    initialize(context);
    if (connection instanceof ConnectionConfig)
    {
      ((ConnectionConfig) connection).validateConstraint(
          context.getAttribute("ConstraintType"), "CreateSchema");
    }

    String tableName = context.getAttribute("TableName");
    String soql = context.getAttribute("SOQL");
    String schemaDir = ((ConnectionConfig) connection).getLocation();

    if (PlatformUtils.isNullOrEmpty(tableName))
    {
      throw ErrorFactory.create(
          "300",
          "The attribute {0} is required by {1}.",
          new Object[] { "TableName", "CreateSchema" });
    }

    // A trailing separator is added so the table name becomes a file inside the folder rather than
    // being glued onto the folder's last segment.
    if (!schemaDir.endsWith(File.separator))
    {
      schemaDir += File.separator;
    }
    String schemaFile = schemaDir + tableName + ".rsd";

    boolean insideLocation;
    try {
      insideLocation = isInsideFolder(schemaDir, schemaFile);
    } catch (IOException e) {
      throw new ValidationException(e);
    }
    // A name such as ../other resolves above the folder and is rejected here, before any query
    // runs or file is written.
    if (!insideLocation)
    {
      throw new ValidationException(
          "The table name " + tableName + " does not name a schema file inside the Location folder.");
    }

    if (soql != null && !soql.equals("")) {
      String originalTableName = null;
      boolean processFallbackQuery = true;

      // The parser is tried first; the token scan in extractSourceTable runs only when parsing
      // reports an error or finds no FROM clause.
      SelectStatement stmt = SelectStatement.parse(soql);
      if (stmt.error == null) {
        // this succeeded so don't need to process the fallback
        QueryTarget fromClause = stmt.getFrom();
        if (fromClause != null) {
          originalTableName = fromClause.getTableName();
          processFallbackQuery = false;
        }
      }

      if (processFallbackQuery) {
        try {
          originalTableName = extractSourceTable(soql);
        } catch (Exception e) {
          throw new ValidationException(e);
        }
      }

      writeSchemaFile(context, tableName, soql, schemaFile, originalTableName);
    } else {
      try {
        writeSchemaFromMetadata(context, schemaFile, tableName);
      } catch (Exception e) {

        throw new ApiException("CreateSchema",
            PlatformUtils.getErrorMessage(e));
      }
    }
  }

  // Whether the file lies below the given folder once both paths are resolved.
  private static boolean isInsideFolder(String folder, String file) throws IOException {
    // Canonical paths resolve . and .. segments and symbolic links, so the comparison uses real
    // locations; the walk starts at the target's parent, so the folder itself does not count as
    // inside.
    File base = new File(folder).getCanonicalFile();
    File target = new File(file).getCanonicalFile();
    for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
      if (parent.equals(base)) {
        return true;
      }
    }
    return false;
  }

  // Returns the token after the FROM keyword that is not part of a list or a qualified name.
  private String extractSourceTable(String query) throws Exception {
    SoqlTokenizer tokenizer = new SoqlTokenizer(query);
    tokenizer.expect("SELECT");
    SoqlToken token;
    boolean fromClauseReached = false;
    // The loop stops at a FROM token with no comma or dot on either side, so a field called FROM
    // in a select list or a dotted path is skipped; the token after it is returned as the table
    // name.
    while (fromClauseReached == false) {
      token = tokenizer.next();
      fromClauseReached = !tokenizer.peek().matches(",")
          && !tokenizer.peek().matches(".")
          && !tokenizer.previous().matches(".")
          && !tokenizer.previous().matches(",")
          && token.matches("FROM");
    }
    token = tokenizer.next();
    return token.value;
  }

  private void writeSchemaFile(RequestContext context,
      String tableName,
      String soql,
      String schemaFile,
      String originalTableName)
  throws ApiException
  {
    if (PlatformUtils.isNullOrEmpty(schemaFile))
    {
      throw new ValidationException(
          "Please set the Location connection string property. The"
          + " Location is the folder where schema files are created; "
          + "it must be specified to define new schemas.");
    }

    // To obtain a list of column names, query to 1 row
    int limitIdx = soql.toLowerCase().lastIndexOf("limit");
    // Cuts the query at the last "limit" in any case when that is past position 0 and appends
    // LIMIT 1, so SELECT Id FROM Account LIMIT 50 is sent as SELECT Id FROM Account  LIMIT 1; a
    // query without a limit just gets LIMIT 1 added.
    requestParams.set("query",
        (limitIdx > 0) ? soql.substring(0, limitIdx) + " LIMIT 1" : soql + " LIMIT 1");
    // Results are cleared before the query runs with this object passed as handler; columnNames
    // must hold at least one name afterwards or no schema is written.
    results.clear();
    ((Executor) context).execute(new QueryOperation(), requestParams, this);

    if (columnNames.size() < 1)
    {
      throw new ApiException("500", "No results returned. Cannot build schema file.");
    }

    String description = context.getAttribute("TableDescription");
    if (description == null || description.equals(""))
    {
      description = "A view for a predefined SOQL query.";
    }
    String result = "";
    result = "<api:script xmlns:api='http://script.example/ns?v1'>\n\n"
      + "  <api:info title='"
      + tableName
      + "' other:version='"
      + 20
      + "' desc='"
      + description
      + "'>\n"
      + "    <!-- You can modify the name, type, and column size here.  "
      + "The name must match the values in the api:script block below -->\n";

    for (int i = 0; i < columnNames.size(); i++)
    {
      String columnName = columnNames.elementAt(i);
      
      // rows@next is left out here because it is always written afterwards as a paging input;
      // every other column gets the same fixed type attributes.
      if(!columnName.toLowerCase().equals("rows@next"))
      {

      result +=
        "    <attr name='"
        + PlatformUtils.encodeName(columnName, false, true)
        + "'"
        + ColumnAttributes.typeAttributes(12, 2000, 0, 0)
        + "/>\n";
      }
    }
    result += "\n    <input name='rows@next' xs:type='string' desc='This is a system column used to page through the results in Salesforce.'/>\n";
    result += "  </api:info>\n\n"
      + "  <api:set attr='BatchSize' value='500'/>\n"
      + "  <api:set attr='Query' value='"
      + PlatformUtils.encodeValue(soql)
      + "'/>\n";

    // AliasMapping is written only when collectColumns recorded slash-separated names, and
    // OriginalTableName only when a source table was found.
    if (this.aliasMapping.length() > 0)
    {
      result += "  <api:set attr='AliasMapping' value='" + this.aliasMapping + "'/>\n";
    }

    if (originalTableName != null)
    {
      result += "  <api:set attr='OriginalTableName' value='" + originalTableName + "'/>\n";
    }

    result += "\n"
      + "  <api:script method=\"GET\">\n"
      + "    <api:call op=\"salesforceadoSelect\">\n"
      + "      <api:push />\n"
      + "    </api:call>\n"
      + "  </api:script>\n\n"
      + "</api:script>";

    PlatformUtils.writeFile(
        context,
        PlatformUtils.formatScript(result),
        schemaFile,
        false);

    context.setOutput("result", "success");
    context.setOutput("schemafile", schemaFile);
    context.acceptRow();
    context.addInfo("Schema: " + tableName + ".rsd", "The schema " + schemaFile + " was created.");
  }

  private void writeSchemaFromMetadata(
      RequestContext context,
      String schemaFile,
      String tableName)
  throws Exception
  {
    ConnectionInfo connection = (ConnectionInfo) context.getObject("connection");
    // get the current info
    TableMetadata tableInfo = ColumnAttributes.getTableInfo(context, tableName, false);
    ColumnInfo[] columnInfo = ColumnAttributes.getColumns(connection, tableName);
    ColumnInfo[] cols = new ColumnInfo[columnInfo.length];
    // skip the rss: entries
    String[] extraInfo = tableInfo.getExtraInfoNames();
    Hashtable additionalInfo = new Hashtable();
    for (String info : extraInfo)
    {
      // Extra info names starting with rss:, in any case, are dropped, and the rest are kept under
      // an OTHER: prefix, first for the table and then for each column.
      if(info.toLowerCase().startsWith("rss:")){
        continue;
      }
      additionalInfo.put("OTHER:" + info, tableInfo.getExtraInfo(info));
    }
    tableInfo = new TableMetadata(tableInfo.getCatalogName(), tableInfo.getSchemaName(),
        tableInfo.getTableName(), tableInfo.getTableType(), tableInfo.getRemarks(),
        tableInfo.getRelationName(), tableInfo.isHidden(), AttributeMap.create(null, additionalInfo));

    int i = 0;
    for (ColumnInfo column : columnInfo)
    {
      additionalInfo = new Hashtable();
      extraInfo = column.getExtraInfoNames();
      for (int j = 0; j < extraInfo.length; j++)
      {
        if(extraInfo[j].toLowerCase().startsWith("rss:")){
          continue;
        }
        additionalInfo.put("OTHER:" + extraInfo[j], column.getExtraInfo(extraInfo[j]));
      }
      // cols keeps the column order of columnInfo, each entry copied with its own filtered extra
      // info.
      cols[i++] = new ColumnInfo(column, additionalInfo);
    }

    PlatformUtils.writeFile(
        context,
        ColumnAttributes.buildSchema(tableInfo, cols, null,
            null, null, null, null, false),
            schemaFile,
            false);

    // set the outcome
    context.setOutput("result", "success");
    context.setOutput("schemafile", schemaFile);
    context.acceptRow();
    context.addInfo("Schema: " + tableName + ".rsd",
        "The schema " + schemaFile + " was created.");
  }

  /** {@inheritDoc} */
  @Override
  public String getSessionInfo()
  {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void collectColumns(
      DatabaseObject  table
      ) throws ApiException
  {    
    String keys[] = table.getFieldNames();
    for (String key: keys)
    {
      // Bookkeeping fields of the query result, matched by suffix, never become columns.
      if ( ! key.endsWith("querylocator") && 
          ! key.endsWith("totalrecords") &&
          ! key.endsWith("done") &&
          ! key.endsWith("_size")) 
      {
        // Nested record names lose the _records_ segment but keep one underscore:
        // Account_records_Name becomes Account_Name.
        if (key.toLowerCase().contains("_records_"))
        {
          int sep = key.indexOf("_records_");
          key = key.substring(0,sep+1) + key.substring(sep+"_records_".length());
        }
        else 
        {
          // Slash paths become dotted names and each pair is appended to aliasMapping as old=new;,
          // so Owner/Name adds Owner/Name=Owner.Name; and the mapping records the name before any
          // __c suffix is removed.
          if (key.contains("/"))
          {
            String newKey = key;
            key = PlatformUtils.replace(key,"/",".");
            aliasMapping.append(newKey + "=" + key + ";");
          }
          // When stripCustomSuffix is set, a trailing __c is dropped, so Rate__c is listed as
          // Rate; names handled by the _records_ branch keep their suffix.
          if (this.stripCustomSuffix && key.endsWith("__c"))
          {
            key = key.substring(0,key.length()-3);
          }          
        }
        columnNames.add(key);
      }
    }    
  }
}
