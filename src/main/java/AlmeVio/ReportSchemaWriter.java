/*
 * Creates a script schema file for a report. execute runs GetCustomReportOperation with this
 * object as listener, and each row it delivers to addResponse appends a column definition to
 * columnsXml and the name to columnNames. Once that call returns, execute resolves the output
 * folder and file name, checks that the file stays inside the folder, fills SCRIPT_TEMPLATE and
 * writes it. The two builders accumulate for the life of the instance.
 */
package AlmeVio;

import java.io.File;
import java.io.IOException;

/**
 * Writes a script schema file for a report from its column metadata.
 */
public class ReportSchemaWriter extends NameMapper
        implements ResultListener, Operation {

  private StringBuilder columnsXml = new StringBuilder();
  private StringBuilder columnNames = new StringBuilder();

  /**
   * Resolved from the first row and reused, so later rows are read with that layout; while either
   * is still -1 the lookup repeats.
   */
  private int nameIndex = -1;
  private int typeIndex = -1;

  /**
   * Placeholders {0} to {5} are filled in order from the array built in execute: report name,
   * description, version, column XML, report id and column list.
   */
  private static final String SCRIPT_TEMPLATE
          = "<api:script xmlns:api=\"http://schema.example/ns?v1\">\r\n"
          + "  <api:info title=\"{0}\" "
          + "   desc=\"{1}\" other:version=\"{2}\">\r\n\r\n"
          + "    <!-- Column definitions -->\r\n"
          + "{3}\r\n"
          + "    <input  name='ReportFilter' "
          + "desc='Filter in the form of SQL condition "
          + "(EX: WHERE CREATE_DATE&gt;&quot;2015-01-01&quot;). Used to "
          + "sort and get specific rows.'/>\r\n"
          + "  </api:info>\r\n\r\n"
          + "  <api:set attr=\"reportid\" value=\"{4}\" />\r\n"
          + "  <api:set attr=\"operationname\" "
          + "value=\"salesforceGetCustomReport\" />\r\n"
          + "  <api:set attr=\"allcolumns\" value=\"{5}\" />\r\n"
          + "  <api:set attr=\"UseReportAPI\" value=\"true\" />\r\n\r\n"
          + "  <api:script method=\"GET\">\r\n"
          + "    <api:call op=\"salesforceadoExecuteOperation\" output=\"out\">\r\n"
          + "      <api:push item=\"out\" />\r\n"
          + "    </api:call>\r\n"
          + "  </api:script>\r\n\r\n"
          + "</api:script>";

  /**
   * Placeholders take the escaped column name, the type name, the type attributes and an optional
   * internalName attribute.
   */
  private static final String COLUMN_TEMPLATE
          = "    <attr  name=\"{0}\"  xs:type=\"{1}\" {2}  readonly=\"true\" "
          + " required=\"false\" {3} />\r\n";

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void addResponse(OutputRow row) throws ConnectorException {

    if (nameIndex == -1 || typeIndex == -1) {
      nameIndex = row.getColumnIndex("columnname");
      typeIndex = row.getColumnIndex("datatype");
    }

    String columnName = row.getValue(nameIndex);
    String columnType = row.getValue(typeIndex);
    String internalName = row.getAttribute("internalName");

    // The type name is mapped to a code, whose parameters feed the first three values of
    // buildTypeAttributes.
    int columnTypeCode = TypeMapper.getTypeCode(columnType);
    int[] typeValues = TypeMapper.getTypeParameters(this.connection,
            columnTypeCode, null, null, false);

    columnsXml.append(ConnectorUtils.format(COLUMN_TEMPLATE,
            new String[] {
              ConnectorUtils.escapeXml(columnName, false, true),
              columnType,
              DescribeHelper.buildTypeAttributes(
                      columnTypeCode, typeValues[0],
                      typeValues[1], typeValues[2]),
              (internalName == null) ? "" : "other:internalName=\""
                      + internalName + "\""
            }));

    // Each name is followed by a comma, so the list ends with one, e.g. "Id,Name,".
    columnNames.append(columnName).append(",");
  }

  @Override
  public void execute(RequestContext context) throws ConnectorException {

    this.initialize(context);

    String contextTableName;
    String contextDescription;
    String contextReportId;
    String filename;
    String folder;
    String outFolder;

    String schema;

    // Copies the incoming row's values into the parameters forwarded to the report operation.
    ConnectorUtils.copyValues(context.getCurrentRow(), this.requestParams, false);

    if (this.connection instanceof ConnectionContext) {
      ((ConnectionContext) this.connection).setConstraint(
              context.getValue("ConstraintType"), "UploadDocument");
    }
    // Flags the request as schema creation for the operation that runs next.
    this.requestParams.set("connectionobject", this.connectionName);
    this.requestParams.set("creatingschema", "true");

    ((Executor) context).execute(
            new GetCustomReportOperation(), this.requestParams, this);

    outFolder = this.context.getValue("outputfolder");
    contextTableName = this.context.getValue("reportname");
    contextDescription
            = (this.context.getValue("description") == null)
            ? "" : this.context.getValue("description");
    contextReportId = this.context.getValue("reportid");

    // The OutputFolder input wins; the connection's Location is used only when it is null or
    // empty.
    folder = ConnectorUtils.isNullOrEmpty(outFolder)
            ? ((ConnectionContext) this.connection).getLocation()
            : this.context.getValue("outputfolder");

    if (ConnectorUtils.isNullOrEmpty(folder)) {
      throw ErrorFactory.createException(
              "CreateReportSchemaException",
              "An output folder was not specified. If the OutputFolder input is not set, " +
                      "the Location connection property will be used.",
              new Object[0]);
    }

    if (ConnectorUtils.isNullOrEmpty(contextTableName)) {
      throw ErrorFactory.createException(
              "CreateReportSchemaException",
              "The table name is null or empty.",
              new Object[0]
      );
    }

    filename = ConnectorUtils.combinePath(folder,
            contextTableName + ".rsd");

    // Both paths are made canonical before comparing, so a name like "../x" that resolves outside
    // the folder is refused.
    if (!isInsideFolder(folder, filename)) {
      throw ErrorFactory.createException(
              "CreateReportSchemaException",
              "The table name does not resolve to a file inside the output folder.",
              new Object[0]
      );
    }

    // Checked before anything is written, so a report that delivered no rows leaves no file
    // behind.
    if (columnsXml.length() == 0) {
      throw new ConnectorException("SalesforceError",
              "No columns found for report [" + contextTableName + "].");
    }

    try {
      schema = ConnectorUtils.format(SCRIPT_TEMPLATE,
              new String[] {
                contextTableName,
                contextDescription,
                "20",
                columnsXml.toString(),
                contextReportId,
                columnNames.toString()
              });

      ConnectorUtils.writeFile(
              this.context, ConnectorUtils.encode(schema), filename, false);
    } catch (ConnectorException ex) {
      throw ErrorFactory.createException(
              "CreateReportSchemaException",
              "An error occurred when writing to the file: {0}",
              new Object[] {ConnectorUtils.getErrorMessage(ex)}
      );
    }
    // Output is one row holding the success flag and the path of the written file.
    this.context.setOutput("success", "true");
    this.context.setOutput("schemafile", filename);
    this.context.acceptRow();
  }

  private static boolean isInsideFolder(String folder, String filename) {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(filename).getCanonicalPath();
      // Ending the base with a separator keeps "/out2/a.rsd" from passing as inside "/out".
      if (!base.endsWith(File.separator)) {
        base += File.separator;
      }
      return target.startsWith(base);
    } catch (IOException e) {
      // A path that cannot be resolved counts as outside the folder.
      return false;
    }
  }
}
