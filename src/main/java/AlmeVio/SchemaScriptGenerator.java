/*
 * Writes a schema script file named after TableName with an .rsd extension into the location
 * folder, with subclasses supplying the info elements, the prelude and the body for each method.
 * createSchema, reached through execute, checks that the folder exists and the file does not,
 * verifies that every column attribute has as many values as ColumnNames, then assembles an
 * api:script document from an api:info header, the prelude and one api:script block per method
 * whose body is non-empty. On success AffectedTables is set to 1 and the result pushed; an
 * existing file with CreateNotExist true pushes 0 instead. Subclasses read column data through
 * columnValues and columnCount, which use the context stored by createSchema.
 */
package AlmeVio;

public abstract class SchemaScriptGenerator implements SchemaCreator2
{	

	public static final String LOCATION_ATTR = "location";
	public static final String TABLE_NAME_ATTR = "TableName";
	public static final String SCHEMA_NAME_ATTR = "SchemaName";
	public static final String CATALOG_NAME_ATTR = "CatalogName";
	public static final String CREATE_NOT_EXIST_ATTR = "CreateNotExist";
	public static final String AFFECTED_TABLES_ATTR = "AffectedTables";
	public static final String COLUMN_NAMES_ATTR = "ColumnNames";
	public static final String COLUMN_DATA_TYPES_ATTR = "ColumnDataTypes";
	public static final String COLUMN_SIZES_ATTR = "ColumnSizes";
	public static final String COLUMN_SCALES_ATTR = "ColumnScales";
	public static final String COLUMN_IS_KEYS_ATTR = "ColumnIsKeys";
	public static final String COLUMN_IS_NULLS_ATTR = "ColumnIsNulls";
	public static final String COLUMN_DEFAULTS_ATTR = "ColumnDefaults";
	public static final String COLUMN_AUTO_INCREMENTS_ATTR = "ColumnAutoIncrements";
	public static final String GET_METHOD = "GET";
	public static final String POST_METHOD = "POST";
	public static final String MERGE_METHOD = "MERGE";
	public static final String DELETE_METHOD = "DELETE";
	/**
	 * Positions of each column property in the array columnValues returns.
	 */
	public static final int COLUMN_NAMES_INDEX = 0;
	public static final int COLUMN_DATA_TYPES_INDEX = 1;
	public static final int COLUMN_SIZES_INDEX = 2;
	public static final int COLUMN_SCALES_INDEX = 3;
	public static final int COLUMN_IS_KEYS_INDEX = 4;
	public static final int COLUMN_IS_NULLS_INDEX = 5;
	public static final int COLUMN_DEFAULTS_INDEX = 6;
	public static final int COLUMN_AUTO_INCREMENTS_INDEX = 7;
	/**
	 * Order in which method blocks are written; GET, POST, MERGE, then DELETE.
	 */
	public static final String[] METHODS = {GET_METHOD, POST_METHOD, MERGE_METHOD, DELETE_METHOD};
	/**
	 * Set by createSchema; columnValues and columnCount read from it, so they work only once it
	 * has been set.
	 */
	protected RequestContext context;
	protected ConnectionConfig connection;
  
	@Override
	public String getName() { return null; }

	@Override
	public void execute(RequestContext rc) throws ApiException
    {
        createSchema(rc);
    }

	public void createSchema(RequestContext rc) throws ApiException
	{
		context = rc;
		// Kept for subclasses; the cast fails if the "connection" object is of another type.
		connection = (ConnectionConfig) context.getObject("connection");
		
		String location = rc.getAttribute(LOCATION_ATTR);
		String tableName = rc.getAttribute(TABLE_NAME_ATTR);
  
		String description = "";
		boolean createNotExist = PlatformUtils.toBoolean(rc.getAttribute(CREATE_NOT_EXIST_ATTR), false);
		// e.g. tableName Orders gives the file Orders.rsd inside location.
		String outputFilename = PlatformUtils.combinePath(location, tableName + "." + "rsd");
   
		if (!PlatformUtils.directoryExists(location))
			throw ErrorFactory2.createException("CreateSchemaBase", "The {0} folder does not exist.", new String[] { location });
		// With CreateNotExist true an existing file is left as it is and AffectedTables 0 is
		// pushed; otherwise an existing file is an error.
		if (PlatformUtils.fileExists(outputFilename))
		{
			if (createNotExist)
			{
				rc.setAttribute(AFFECTED_TABLES_ATTR, "0");
				rc.push();
				return;
			}
			throw ErrorFactory2.createException("CreateSchemaBase", "The {0} file exists.", new String[] { outputFilename });
		}
    
		StringBuilder script = new StringBuilder();
		script.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:other=\"http://apiscript.com/ns?v1\">\n\n");
		// The tag is left open so infoAttributes can add attributes before it is closed.
		script.append("  <api:info title=\"" + tableName + "\" desc=\"" + description + "\" other:version=\"20\" ");
		script.append(infoAttributes());
		script.append(">\n");
		script.append("    <!-- You can modify the name, type, and column size here.  The name must match the values in the api:script block below -->\n");
 
		// Every column attribute must list the same number of values
		int count = rc.getAttributeCount(COLUMN_NAMES_ATTR);
		// If any count differs nothing is written and an error is raised; e.g. three names with
		// two sizes fails.
		if (count == rc.getAttributeCount(COLUMN_AUTO_INCREMENTS_ATTR) && 
				count == rc.getAttributeCount(COLUMN_DATA_TYPES_ATTR) && 
				count == rc.getAttributeCount(COLUMN_SIZES_ATTR) && 
				count == rc.getAttributeCount(COLUMN_SCALES_ATTR) && 
				count == rc.getAttributeCount(COLUMN_IS_KEYS_ATTR) && 
				count == rc.getAttributeCount(COLUMN_IS_NULLS_ATTR) && 
				count == rc.getAttributeCount(COLUMN_DEFAULTS_ATTR))
		{
			script.append(infoElements());
			script.append("  </api:info>\n\n");
			script.append(scriptPrelude());
			// A method whose body is null or empty gets no block at all.
			for (int methodNum = 0; methodNum < METHODS.length; methodNum++)
			{
				String methodBody = methodBody(METHODS[methodNum]);
				if (!PlatformUtils.isNullOrEmpty(methodBody))
				{
					script.append("  <api:script method=\"").append(METHODS[methodNum]).append("\">\n");
					script.append(methodBody);
					script.append("  </api:script>\n");
				}
			}
			script.append("</api:script>");
			try
			{
				// A write failure is rethrown through ErrorFactory2 with the underlying message,
				// and nothing is pushed.
				PlatformUtils.writeFile(script.toString(), outputFilename);
				rc.setAttribute(AFFECTED_TABLES_ATTR, "1");
		      
				rc.push();
			}
			catch (Exception ex)
			{
				throw ErrorFactory2.createException("CreateSchemaBase", "Writing CreateSchema script is failed. Error:{0}", new String[] { PlatformUtils.getMessage(ex) });
			}
			return;
		}
		throw ErrorFactory2.createException("Create SchemaBase", "The count of attribute for columns does not match.", new Object[0]);
	}
  
	/**
	 * Adds nothing by default; subclasses may return attributes for the api:info tag.
	 */
	protected String infoAttributes()
	throws ApiException
	{
		return "";
	}
  
	/**
	 * Text placed inside api:info, after the comment about editing columns.
	 */
	protected abstract String infoElements()
	throws ApiException;
  
	protected abstract String scriptPrelude()
	throws ApiException;
  
	/**
	 * Body for one method name; null or empty leaves that method out of the script.
	 */
	protected abstract String methodBody(String method)
	throws ApiException;
  
	/**
	 * Reads one column's eight properties at index, in the order of the *_INDEX constants; index
	 * should be below columnCount().
	 */
	protected String[] columnValues(int index)
	throws ApiException
	{
		String[] returnValue = {
			context.getAttributeAt(COLUMN_NAMES_ATTR, index), 
			context.getAttributeAt(COLUMN_DATA_TYPES_ATTR, index), 
			context.getAttributeAt(COLUMN_SIZES_ATTR, index), 
			context.getAttributeAt(COLUMN_SCALES_ATTR, index), 
			context.getAttributeAt(COLUMN_IS_KEYS_ATTR, index), 
			context.getAttributeAt(COLUMN_IS_NULLS_ATTR, index), 
			context.getAttributeAt(COLUMN_DEFAULTS_ATTR, index),
			context.getAttributeAt(COLUMN_AUTO_INCREMENTS_ATTR, index)};
		return returnValue;
	}
  
	/**
	 * createSchema has already checked that the other column attributes have this same count.
	 */
	protected int columnCount()
	throws ApiException
	{
		return context.getAttributeCount(COLUMN_NAMES_ATTR);
	}
}
