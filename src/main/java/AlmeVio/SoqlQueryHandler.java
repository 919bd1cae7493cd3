/*
 * Turns a parsed select into a SOQL request, picks an operation object to run it, and receives
 * each result row through report. run first checks for a paged read already in progress and
 * continues it. Otherwise it asks either the passthrough builder or the translating builder to
 * fill requestParams and return an operation, and execute drives that operation with this instance
 * as the row callback. report renames column keys, normalizes all-day event dates, and then either
 * commits each row or hands it to the page iterator. The builder sets the join flags, the event
 * relation and the original table name in fields, and report reads them when rows arrive.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SoqlQueryHandler extends NameMapper implements ReportAction, SchemaCreator2
{
    /**
     * Set only in buildQueryHelper, for OrderItemsRest read in bulk and for a v1 bulk request that
     * fell back to the standard path; while it is null, report commits rows directly.
     */
    private QueryPageIterator batcher;
    /**
     * True when the field reader reports filter columns; it selects the join request parameters,
     * the "table.column" row keys and the alias prefix used by remapFieldKeys.
     */
    private boolean isJoin = false;
    /**
     * Set only when the query is assembled here rather than taken from supplied SOQL; when true,
     * the bulk paths are bypassed.
     */
    private boolean hasAggregate = false;
    /**
     * True only when the where, order by and limit strings are all empty; passed to the v1 bulk
     * operation as bulkQuerySupportsChunking.
     */
    private boolean chunkingSupported = true;
    private boolean p2cInnerJoin = false;
    private boolean c2pInnerJoin = false;
    /**
     * An Event table in the query, kept only when StartDateTime or EndDateTime is selected; report
     * uses its alias to find the aliased date columns.
     */
    private TableRef eventRelation = null;
    /**
     * Taken from the first reported row and remapped once; the null check in report keeps later
     * rows from remapping it again.
     */
    private HashMap columnIndexMap;
    /**
     * Set only when the context carries OriginalTableName; report then remaps against this single
     * table instead of every table the reader lists.
     */
    private String originalTableName;

    @Override
    public String getDescription()
    {
        return "";
    }
    
    @Override
    public void run(RequestContext context) throws ApiException
    {
    	initialize(context);
    	this.restoreIterator();
    	
    	// A paged read is already in progress
    	if (currentBatch != null)
    	{
    		// With pages left, the next one is fetched from the rows@next position, parsed as an
    		// int with 0 as the fallback.
    		if (currentBatch.hasNextPage())
    		{
    			this.fetchNextPage(PlatformUtils.parseInt(this.context.getString("rows@next"), 0));
    		}
    		else
    		{
    			// Once no pages remain, the buffered rows are written out and the iterator is
    			// closed; a header built from the select list's output names is set first if the
    			// buffer has none.
    			PageBuffer buffer = (PageBuffer)this.context.getObject("QueryPageBuffer");
    			if (!buffer.hasHeader())
    			{
    				ColumnList fields = query.getSelect().getColumns();
    				String[] columnNames = new String[fields.size()];
    				for (int i=0; i<columnNames.length; i++)
    					columnNames[i] = ((TableReference)fields.get(i)).getOutputName();
    				
    				buffer.setHeader(0, columnNames);
    			}
    			buffer.write(buffer.getRows());
    			this.closeIterator();
    		}

    		return;
    	}
    	
        // Passthrough defaults to off and enhanced SQL support defaults to on when the properties
        // are unset.
        boolean passThrough = PlatformUtils.toBoolean(connection.getProperty("QueryPassthrough"), false);            
    	boolean enhancedSupport = PlatformUtils.parseBoolean(connection.getProperty("SupportEnhancedSQL"), true);
    	
    	String base64Limit = this.connection.getProperty("MaxBase64ColumnSize");
    	// Base64 fetching is on only when MaxBase64ColumnSize parses to 0; the fallback of 1
    	// leaves it off.
    	boolean fetchBase64 = PlatformUtils.parseInt(base64Limit, 1) == 0;
    	
    	if (this.fieldInfoReader != null)
    	{
	    	this.fieldInfoReader.setFetchBase64(fetchBase64);
    	}
        
    	SchemaCreator2 fep = null;
        if (passThrough)
        {
        	fep = this.buildPassthroughHelper(context);
        }
        else
        {
        	fep = this.buildQueryHelper(context);
        }
        // A null helper means the builder already produced everything the call needs (a
        // schema-only passthrough or the OrderItemsRest read), so nothing is executed.
        if (fep == null)
        	return;
    	
        try
        {
            execute(fep, this);
        }
        catch (ApiException e)
        {
        	String msg = PlatformUtils.getErrorMessage(e);
            // throwQueryErrors throws a QueryValidationException for the required-column messages
            // it recognises and returns quietly for any other message, so the checks below still
            // run.
            this.throwQueryErrors(msg);

        	// With enhanced SQL support, invalid ID field errors end the query without failing it
        	if (!enhancedSupport)
        		throw e;

        	// Lowercasing lets both the "Invalid ID field:" and the "INVALID_ID_FIELD" spellings
        	// match; every other error is rethrown.
        	msg = msg.toLowerCase();
        	if (!msg.contains("invalid id field:") && !msg.contains("invalid_id_field"))
        		throw e;
        }
        finally
        {
        	// Runs whether execution finished, its error was swallowed or it was rethrown, so the
        	// iterator's current page is always released.
        	if (batcher != null)
        		batcher.releasePage();
        }
    }

    private SchemaCreator2 buildQueryHelper(RequestContext context) throws ApiException
    {
    	boolean bulk = PlatformUtils.parseBoolean(connection.getProperty("usebulkapi"), false);
    	// Example: usebulkapi=true with BulkAPIVersion=v2 leaves bulk false, bulkV2 true and
    	// useIterator false, so only a v1 request ever gets the page iterator.
    	boolean bulkV2 = bulk && PlatformUtils.equalsIgnoreCase(connection.getProperty("BulkAPIVersion"), "v2");

        // Bulk API v2 does not take the v1 bulk path
        if (bulkV2) 
        {
            bulk = false;
        }  
        boolean useIterator = bulk;
    	
    	{
        	String objectName = null;
    		        	
        	// View DDL is rejected with code 300 before any request parameters are set.
        	if (query.getOperationType() == OperationType.CREATEVIEW || query.getOperationType() == OperationType.ALTERVIEW)
        	{
        		throw ErrorFactory.createException("300", "Only Tables can be used as DDL targets.", new Object[0]);
        	}
        	else    
        	{
        		String sql = context.getString("SOQL");
        		// SOQL attached to the query info element overrides the SOQL string from the
        		// context.
        		if (query != null && !PlatformUtils.isNullOrEmpty(DescribeHelper.getAttribute((BaseComponent)this.query.getQueryInfo().getElement(), "SOQL")))
        			sql = DescribeHelper.getAttribute((BaseComponent)this.query.getQueryInfo().getElement(), "SOQL");

        		objectName = this.query.getSelect().getTableName();
        		// Derived tables target their underlying source table
        		if (objectName.startsWith("mj1234567890")) 
        		{
        			TableRef eventTable = this.query.getSelect().getTable().getSourceTable();
        			if (eventTable != null && eventTable.getName() != null)
        				objectName = eventTable.getName();
        		}
				// OrderItemsRest skips query building. In bulk mode, the described table's column
				// names drive a 2000-row page iterator. It returns null so run does not execute
				// anything again.
				if (PlatformUtils.equalsIgnoreCase(objectName, "OrderItemsRest"))
				{
					if (bulk)
					{
						FieldTable oFieldTable = DescribeHelper.describeTable(context, "OrderItemsRest");
						String[] rowHelperFields = new String[oFieldTable.getColumnCount()];
						for (int i=0; i<rowHelperFields.length; i++)
							rowHelperFields[i] = oFieldTable.getColumnName(i);

						batcher = new QueryPageIterator(this.context, rowHelperFields, 2000);
						context.executeBuffered(new RowWriter(), requestParams, batcher);
						this.batcher.releasePage();
					}
					else					
						context.execute(new RowWriter(), requestParams);		
					
					return null;
				}
        		
        		// Look up the table to determine if it uses full archival mode
        		boolean phantoms = PlatformUtils.toBoolean(connection.getProperty("PhantomTables"), false);
        		boolean archiveMode = false;
        		// Only the first matching table's other:usequeryall attribute decides ArchiveMode;
        		// a failed lookup leaves archive mode off.
        		if (phantoms)
        		{
	        		try
	        		{
	        			TableMetadata[] tables = connection.getTables(connection.getCatalog(), connection.getSchema(), objectName);
	        			
	        			if (tables.length > 0)
	        			{
	        				archiveMode = PlatformUtils.parseBoolean(tables[0].getAttribute("other:usequeryall"), false);
	        				if (archiveMode)
	        					requestParams.set("ArchiveMode", Boolean.toString(true));	
	        			}	        		
	        		}
	        		catch (Exception ex)
	        		{	        	
	        		}
        		}
        		
        		String origName = null;
        		// Example: with stripCustomSuffix, OriginalTableName "Invoice__c" becomes
        		// "Invoice", which then replaces objectName and becomes the reader's table name.
        		if (context.getString("OriginalTableName") != null)
        		{        			
        			origName = context.getString("OriginalTableName");
        			if (stripCustomSuffix)
        			{
		        		// remove '__c'
		        		if (origName.toLowerCase().endsWith("__c"))
		        			origName = origName.substring(0, origName.length() - 3);
        			}

        			objectName = origName;
        			this.originalTableName = objectName;

        			this.fieldInfoReader.setTableName(objectName);
        		}

        		// resolveAllDayEvent may clear the relation again or add an IsAllDayEvent column,
        		// so this runs before the select list is read.
        		this.eventRelation = this.findEventRelation();
        		if (this.eventRelation != null) 
        			this.resolveAllDayEvent();

        		String joinTables = "";
        		// The parent-to-child and child-to-parent inner-join flags are read only for
        		// joins; otherwise they keep their false initial values.
        		this.isJoin = this.hasFilterColumns();
        		if (this.isJoin)
        		{
        			this.p2cInnerJoin = this.fieldInfoReader.isParentToChildInnerJoin();
        			this.c2pInnerJoin = this.fieldInfoReader.isChildToParentInnerJoin();
        		}

				boolean alwaysConvert = PlatformUtils.parseBoolean(connection.getProperty("AlwaysConvertCurrency"), false);
				this.fieldInfoReader.setAlwaysConvertCurrency(alwaysConvert);
        		
        		String columnNames = this.fieldInfoReader.getSelectList();	
				String aliasMap = this.fieldInfoReader.getAliasMap();

        		if (this.isJoin)
				{
					requestParams.set("IsJoin", "true");
        			requestParams.set("IsP2cInnerJoin", this.p2cInnerJoin + "");
        			requestParams.set("IsC2pInnerJoin", this.c2pInnerJoin + "");
					joinTables = this.fieldInfoReader.getJoinTables();
					requestParams.set("JoinTables", joinTables);					
					
					// In a join, the reader resolves which name goes after FROM.
					objectName = this.fieldInfoReader.resolveTableName(objectName);
					ConnectionConfig cc = (ConnectionConfig)this.connection;
					cc.log("Parsing State: " +
							"JoinRelations='" + joinTables + "'" +
    						"AliasMap='" + aliasMap + "'" +
        					"IsP2cInnerJoin='" + this.p2cInnerJoin + "'" + 
							"IsC2pInnerJoin='" + this.c2pInnerJoin + "'", 4);
				}
				else
				{					
					ConnectionConfig cc = (ConnectionConfig)this.connection;
					cc.log("Parsing State: AliasMap='" + aliasMap + "'",  4);
					requestParams.set("IsJoin", "false");
				}
				
				boolean fullName = this.stripCustomSuffix || this.useDisplayNames;
				String filterScope = this.connection.getProperty("FilterScope");
				// Keeps the name from before phantom-table resolution, because the Id and
				// compound-field lookups below describe the table under that name.
				String objectNameProtected = objectName;
				objectName = resolvePhantomTable(fullName, this.connection, objectName);
				String defaultQuery = "SELECT " + columnNames + " FROM " + objectName;
				String query = "";
				// With no supplied SOQL, the clauses are appended in SOQL order. Example: columns
				// "Id, Name", object Account, where "Name='x'" and limit 10 give "SELECT Id, Name
				// FROM Account WHERE Name='x' LIMIT 10".
				if (sql == null || sql.equals(""))
				{
	                String whereClause = this.fieldInfoReader.getWhere();
	                String orderByClause = this.fieldInfoReader.getOrderBy();
	                String groupBy = this.fieldInfoReader.getGroupBy();	            
					String having = this.fieldInfoReader.getHaving();					
					String limit = this.getRowLimit();
					
					defaultQuery = appendUsingScope(defaultQuery, this.fieldInfoReader.getScope(), filterScope);
					
					query = defaultQuery;
					if (whereClause != null && !whereClause.equals(""))
					{
						query += " WHERE " + whereClause;
					}
					
					if (groupBy != null && !groupBy.equals(""))
					{
						query += " GROUP BY " + groupBy;
					}
					
					if (having != null && !having.equals(""))
					{
						query += " HAVING " + having;
					}					
					
					if (orderByClause != null && !orderByClause.equals(""))
					{
						query += " ORDER BY " + orderByClause;
					}
	                
	            	String upQuery = query.toUpperCase();
	            	boolean serverFunctions = false;	            	
	                // A server function counts only as its name followed by "(" in the uppercased
	                // text; CONVERTCURRENCY and TOLABEL are skipped.
	                for (String sff : SalesforceConnectorConfig.serverSideFunctionNames)
	                {
	                	if (sff.equals("CONVERTCURRENCY"))
	                		continue;
	                	
	                	if (sff.equals("TOLABEL"))
	                		continue;
	                	
	                	if (upQuery.contains(sff + "("))
	                	{
	                		serverFunctions = true;
	                		break;
	                	}
	                }
					
					// LIMIT is left out only when a server function is present without GROUP BY;
					// with GROUP BY, or with no server function, a non-empty limit is appended.
					this.hasAggregate = !PlatformUtils.isNullOrEmpty(groupBy + having) || serverFunctions;
					if (!PlatformUtils.isNullOrEmpty(limit) && (!serverFunctions || !PlatformUtils.isNullOrEmpty(groupBy)))
						query += " LIMIT " + limit;
					
					this.chunkingSupported = PlatformUtils.isNullOrEmpty(whereClause + orderByClause + limit);

					// COUNT() on a table whose Id is not aggregatable reads repeated result elements
					boolean aggregatable = false;
                    // The Id column's aggregatable attribute defaults to false when absent.
                    FieldTable table = DescribeHelper.getTable(this.connection, objectNameProtected);
                    ColumnInfo key = table.getColumnByName("Id");
                    aggregatable = PlatformUtils.parseBoolean(key.getAttribute("aggregatable"), false);
                    
					if (serverFunctions && PlatformUtils.contains(query, "Count()", true) && !aggregatable)
						this.requestParams.set("RepeatElementPath", "/Envelope/Body/queryResponse/result");
				}
				else
				{
					// Supplied SOQL is appended after the SELECT, FROM and scope text, so it
					// carries only the clauses that follow FROM.
					query = appendUsingScope(defaultQuery, null, filterScope);
					query += " " + sql;
				}					

				// a view CreateSchema wrote sends its own SOQL (Query) as written; the driver applies the statement's clauses to its rows
				if (!PlatformUtils.isNullOrEmpty(context.getString("Query")))
					query = context.getString("Query");
				// The standard query batch size is fixed at 2000 here, whatever the connection's
				// batchsize says.
				requestParams.set("batchsize", "2000");
				requestParams.set("query", query);
				
				if (!PlatformUtils.isNullOrEmpty(aliasMap))
					requestParams.set("aliasmapping", aliasMap);
				
				// The table is described under its pre-resolution name, and that description feeds
				// the compound-field lists and the base64 check below.
				FieldTable table = DescribeHelper.describeTable(context, objectNameProtected);
        		
				// The XML compound field names are always written; the plain compound field names
				// only when aggregateCompoundFields is set.
				writeDistinctFields(table, this.requestParams, "xmlcompoundfieldname", "xmlaggregatedfields");
				if (this.aggregateCompoundFields)
					writeDistinctFields(table, this.requestParams, "compoundfieldname", "aggregatedfields");
				
				// Base64 columns cannot be read through the bulk API
				boolean verifyBase64 = !this.fieldInfoReader.usesDummyFields();
				// The check runs only when a bulk path could be chosen; a single selected plain
				// column typed xsd:base64Binary turns off both bulk flags.
				if (verifyBase64 && (bulk || bulkV2) && !this.isJoin && !this.hasAggregate)
				{
					ColumnList colList = this.query.getSelect().getColumns();
					for (TableReference item : (ColumnList<TableReference>)colList)
					{
						if (item instanceof ColumnRef2)
						{
							int index = table.indexOf(item.getColumnName(), item.getOutputName());
							if (index > -1)
							{
								ColumnInfo column = table.getColumn(index);
								if (PlatformUtils.equalsIgnoreCase(column.getAttribute("int_DSType"), "xsd:base64Binary"))
								{
									bulk = false;
									bulkV2 = false;
									break;
								}
							}							
						}							
					}					
				}								

				SchemaCreator2 helper = null;
	            // The standard query operation is used when neither bulk flag is set or when the
	            // query is a join or an aggregate; a rows@next value turns it into a query-more
	            // operation that continues from that locator.
	            if ((!bulk && !bulkV2) || this.isJoin || this.hasAggregate)
	            {
	            	if (useIterator)
	            	{
	            		ColumnList fields = this.query.getSelect().getColumns();
	            		String[] rowFields = new String[fields.size()];
	            		int pos = 0;
	            		for (TableReference item : (ColumnList<TableReference>)fields)
	            		{
	            			// In a join, columns are keyed as "table.column", by the table's name, so
	            			// their names stay unique across tables; an aggregate by its function key,
	            			// as the rows carry it.
	            			if (this.isJoin && !PlatformUtils.isNullOrEmpty(item.getOwnerName()))
	            				rowFields[pos] = item.getOwnerName() + "." + item.getColumnName();
	            			else if (item instanceof FunctionField && item.getAlias() == null)
	            				rowFields[pos] = ColumnAttributes.functionKey((FunctionField) item);
	            			else
	            				rowFields[pos] = item.getOutputName();
	            			pos++;
	            		}

	            		// The iterator's page size defaults to 2000 and is replaced by the
	            		// connection's batchsize when that is set.
	            		int pageSize = 2000;
	            		if (!PlatformUtils.isNullOrEmpty(connection.getProperty("batchsize")))
	            			pageSize = PlatformUtils.parseInt(connection.getProperty("batchsize"), pageSize);

	            		batcher = new QueryPageIterator(this.context, rowFields, pageSize);
	            	}

					helper = new QueryOperation();
					if (context.getString("rows@next") != null)
					{
			            requestParams.set("querylocator", context.getString("rows@next"));
			            helper = new QueryMoreOperation();
					}
	            }
	            else if (bulk)
	            {
	            	// v1 bulk path: the chunk size, resume position, object name and chunking flag
	            	// are passed on as request parameters.
	            	requestParams.set("chunksize", connection.getProperty("ChunkSize"));
		            requestParams.set("rows@next", context.getString("rows@next"));
		            requestParams.set("objectname",objectName);
		            requestParams.set("bulkQuerySupportsChunking", this.chunkingSupported + "");

					if (this.stripCustomSuffix)
						requestParams.set("aliasmapping", buildInternalSettings(aliasMap, this.fieldInfoReader.getTables(), this.connection));

					if (this.fieldInfoReader.usesDummyFields())
					{
						ArrayList customFields = this.fieldInfoReader.getDummyFields();
						for (int i=0; i<customFields.size(); i++)
							requestParams.setIndexed("bulkquerydummyfields", customFields.get(i) + "", i);
					}

			        // Parallel processing is turned off when the query has subqueries
			        boolean txlForbidden = false;
			        // A single subquery is enough to set allowparallel to false.
			        if (this.query.getQueryInfo() != null && this.query.getQueryInfo().getSubQueries() !=  null)
			        {
			            if (this.query.getQueryInfo().getSubQueries().size() > 0)
			            	txlForbidden = true;
			        }		            
			        requestParams.set("allowparallel", txlForbidden ? "false" : "true");

		            String tempDir = connection.getProperty("temporarydirectory");
		            
		            if (PlatformUtils.isNullOrEmpty(tempDir))
		            	tempDir = PlatformUtils.getTempDirectory();

		            // Per-process batch download directory
		            tempDir = PlatformUtils.combinePath(tempDir, "acme-sf-" + PlatformUtils.getProcessId());
		            // The directory is created before the bulk operation runs; it falls back to
		            // the platform temp directory when temporarydirectory is unset.
		            requestParams.set("batchdownloaddir", tempDir);
		            PlatformUtils.createDirectory(tempDir);

					helper = new SalesforceBulkQuery();
	            }
	            else
	            {
	            	// The remaining case is the v2 bulk path for a query that is neither a join
	            	// nor an aggregate.
	            	requestParams.set("rows@next", context.getString("rows@next"));
	            	helper = new QueryBulkOperation2();
	            }
				return helper;				
        	}
    	}
	}
    
    /**
     * Uses the table scope when present, otherwise the filter scope. An empty scope or NONE in any
     * case adds nothing. Example: null and "Mine" give query + " USING SCOPE Mine".
     */
    private static String appendUsingScope(String query, String tableScope, String filterScope)
    {
		String scope = PlatformUtils.coalesce(tableScope, filterScope);
		if (!PlatformUtils.isNullOrEmpty(scope) && !PlatformUtils.equalsIgnoreCase(scope, "NONE"))
			query += " USING SCOPE " + scope;    	
    	
    	return query;
    }
    
    /**
     * Parses the user's SOQL, commits one schema row per output column before checking for
     * schema-only mode, and then either returns null or sets the passthrough request parameters
     * and picks a query or query-more operation by rows@next.
     */
    private SchemaCreator2 buildPassthroughHelper(RequestContext context) throws ApiException
    {       	    	
		boolean schemaOnly = BehaviorHelper.isSchemaOnly((Integer)context.getObject("behavior"));
		
		String query = this.query.getText();
		String rowsNext = context.getString("rows@next");
		SoqlSchemaParser parser = new SoqlSchemaParser();
		SoqlSelect sp = parser.parse(query);
		if (this.sessionMetadata != null)
		{
			this.sessionMetadata.log(2, "[Salesforce] ", "Extracted projection from input SOQL.");
			this.sessionMetadata.log(2, "[Salesforce] ", "Input: " + query);
			this.sessionMetadata.log(2, "[Salesforce] ", "Output: " + sp.toString());				
		}			

		ArrayList columns = parser.getOutputColumns(sp, new OutputColumnResolver(this.connection));
			
		ParameterList params = (ParameterList)context.getObject("parameters");
		String soql = parser.buildQuery(query, sp, params);
		
		// A single basic count column produces one schema row named COUNT of type long and the
		// passthroughbasiccount flag, and records no output columns.
		if (columns.size() == 1 && ((OutputColumn)columns.get(0)).isBasicCount())
		{
			requestParams.set("passthroughbasiccount", Boolean.TRUE + "");
				
			context.setOutput("@isschema", "true");
			context.setOutput("ColumnName", "COUNT");
			context.setOutput("DataTypeName", "long");
				
			context.commitRow();
		}
		else
		{
			int index = 0;
			for (OutputColumn col : (ArrayList<OutputColumn>)columns)
			{
				context.setOutput("@isschema", "true");
				context.setOutput("ColumnName", col.name);
				context.setOutput("DataTypeName", col.dataType);
					
				context.commitRow();
				// Output column names are recorded with indexes in parse order, matching the
				// schema rows just committed.
				requestParams.setIndexed("passthroughoutputcols", col.name, index++);
			}
		}
		
		if (schemaOnly)
			return null;
		
		this.requestParams.set("query", soql);
		this.requestParams.set("batchsize", "2000");
		
		this.requestParams.set("querypassthrough", "true");
    	SchemaCreator2 helper = null;            
        if (PlatformUtils.isNullOrEmpty(rowsNext))
        {            
        	helper = new QueryOperation();            
        }
        else
        {
            requestParams.set("querylocator", context.getString("rows@next"));
            helper = new QueryMoreOperation();            
        }
        
		return helper;	
    }

    @Override
    public void report(DatabaseObject context) throws ApiException
    {	
    	// Key remapping happens once, on the first row, and only when names are renamed. Without
    	// an original table name, each reader table is remapped under its alias. Otherwise the
    	// single table is remapped under its own name.
    	if (this.stripCustomSuffix || this.useDisplayNames)
    	{    		    	
			if (this.columnIndexMap == null)
			{
				this.columnIndexMap = context.getColumnIndexMap();

				if (PlatformUtils.isNullOrEmpty(this.originalTableName))
				{
					for (TableRef ref : this.fieldInfoReader.getTables())
					{
						FieldTable oFieldTable = DescribeHelper.getTable(this.connection, ref.getName());
						remapFieldKeys(this.columnIndexMap, oFieldTable, "internal", this.isJoin, ref.getAlias());
					}					
				}
				else
				{
					FieldTable oFieldTable = DescribeHelper.getTable(this.connection, this.originalTableName);
					remapFieldKeys(this.columnIndexMap, oFieldTable,  "internal", this.isJoin, this.originalTableName);
				}
			}
    	}
    	
    	if (this.eventRelation != null)
    	{
	    	// The unprefixed IsAllDayEvent value takes precedence; the aliased one is checked only
	    	// when the unprefixed value is not exactly "true".
	    	boolean allDay = "true".equals(context.get("IsAllDayEvent"));
    		if (allDay)
    		{
    			normalizeDateTime(context, "StartDateTime");   
    			normalizeDateTime(context, "EndDateTime");   
    		}
    		else if ("true".equals(context.get(this.eventRelation.getAlias() + ".IsAllDayEvent")))
    		{
	    		normalizeDateTime(context, this.eventRelation.getAlias() + ".StartDateTime"); 
	    		normalizeDateTime(context, this.eventRelation.getAlias() + ".EndDateTime"); 
    		}
    	}	
    	
    	// The row goes to the context at once, or to the page iterator when one was created.
    	if (this.batcher == null)
	    	this.context.commitRow();
    	else
    		this.batcher.addRow(context);
    }
    
    /**
     * Keeps only the part of a non-empty value before the first 'T', parses it as yyyy-MM-dd and
     * stores its string form back under the same key.
     */
    private static void normalizeDateTime(DatabaseObject context, String key) throws ApiException
    {
	    String item = context.get(key);
	    if (!PlatformUtils.isNullOrEmpty(item))
	    	context.set(key, DateValue2.parse(item.substring(0, item.indexOf('T')), "yyyy-MM-dd", false).toString());    		
    }
    
	/**
	 * Appends "internal=name;" for every column whose internal attribute differs from its name,
	 * ignoring case, then drops the final character. Example: aliasMap "a=b" and column Name with
	 * internal "Nm" give "a=b;Nm=Name"; an empty map with no such columns gives "".
	 */
	private static String buildInternalSettings(String aliasMap, ColumnList<TableRef> refs, ConnectionInfo info) throws ApiException
	{
		StringBuilder b = new StringBuilder(aliasMap);
		if (b.length() > 0 && b.charAt(b.length() - 1) != ';')
			b.append(";");
		
		for (TableRef ref : refs)
		{
			FieldTable mtb = DescribeHelper.getTable(info, ref.getName());
			for (ColumnInfo col : mtb.getColumns())
			{
				if (!PlatformUtils.isNullOrEmpty(col.getAttribute("internal")) &&
						!PlatformUtils.equalsIgnoreCase(col.getName(), col.getAttribute("internal")))
					b.append(col.getAttribute("internal")).append("=").append(col.getName()).append(";");
			}
		}
		
		return b.length() > 0 ? b.substring(0, b.length() - 1) : "";
	}	
	
	/**
	 * Map keys act as a set, so each distinct attribute value is written once, in the map's key
	 * order, and each is followed by ';'; destParam is not set when no column has the attribute.
	 */
	private static void writeDistinctFields(FieldTable table, DatabaseObject connection, String sourceParam, String destParam) throws ApiException
	{
		StringBuilder b = new StringBuilder();
		
		HashMap json = new HashMap();
		Object o = new Object();
		for (ColumnInfo col : table.getColumns())
		{
			if (!PlatformUtils.isNullOrEmpty(col.getAttribute(sourceParam)))
				json.put(col.getAttribute(sourceParam), o);
		}
		
		if (json.size() > 0)
		{
			Enumeration distinctVals = PlatformUtils.keys(json);
			while (distinctVals.hasMoreElements())
				b.append((String)distinctVals.nextElement()).append(";");
			
			connection.set(destParam, b.toString());
		}		
	}
	
	/**
	 * Checks in order: the main table named event, the source table of a table whose name carries
	 * the fixed prefix, then the first joined event table; names are compared ignoring case.
	 */
	private TableRef findEventRelation()
	{
		SelectStatement select = (SelectStatement)this.query.getSelect();
		if (PlatformUtils.equalsIgnoreCase(select.getTableName(), "event"))
			return select.getTable();
	
		if (select.getTableName().startsWith("mj1234567890"))
		{
			TableRef ref = select.getTable().getSourceTable();
			if (ref != null && PlatformUtils.equalsIgnoreCase(ref.getName(), "event"))
				return ref;
		}
		
		for (JoinClause clause : select.getJoins())
		{
			if (PlatformUtils.equalsIgnoreCase(clause.getTable().getName(), "event"))
				return clause.getTable();
		}
		
		return null;
	}
	
	/**
	 * Moves each column's index entry from its lowercased internal name, with '/' replaced by '_',
	 * to its lowercased column name, with "alias." prefixed when hasAlias is set. Example:
	 * internal "Acct/Name" under alias "a" moves "a.acct_name" to "a.name".
	 */
	public static void remapFieldKeys(HashMap fieldIndex, FieldTable table, String key, boolean hasAlias, String alias)
	{	
		Hashtable switches = new Hashtable();
		
		for (ColumnInfo col : table.getColumns())
		{
			String expectedName = col.getName().toLowerCase();
			String internalName = (hasAlias ? alias + "." : "") + PlatformUtils.replaceAll(col.getAttribute(key), "/", "_");
			if (!PlatformUtils.isNullOrEmpty(internalName))
			{
				internalName = internalName.toLowerCase();
				if (fieldIndex.containsKey(internalName))
				{
					Integer i = (Integer)fieldIndex.get(internalName);
					expectedName = (hasAlias ? PlatformUtils.toLower(alias) + "." : "") + expectedName;
					if (!fieldIndex.containsKey(expectedName))
					{
						fieldIndex.remove(internalName);
						fieldIndex.put(expectedName, i);
					}
					else
					{
						// Colliding names are added after the whole remap
						switches.put(expectedName, i);		
					}
				}
			}
		}
		
		Enumeration e = switches.keys();
		while (e.hasMoreElements())
		{
			String key2 = (String)e.nextElement();
			Integer index = (Integer)switches.get(key2);
			fieldIndex.put(key2, index);
		}				
	}       
	
	/**
	 * Clears eventRelation when the event table has no IsAllDayEvent column or when no plain
	 * StartDateTime or EndDateTime column is selected, ignoring case. Otherwise it adds
	 * IsAllDayEvent on the event relation so report can read it.
	 */
	private void resolveAllDayEvent() throws ApiException
	{
		FieldTable oFieldTable = DescribeHelper.describeTable(this.context, "event");
        int eventType = oFieldTable.indexOf("IsAllDayEvent", null);
        if (eventType > -1)
        {
        	boolean resolveColumns = false;        
			String[] colList = new String[] {"StartDateTime", "EndDateTime"};
			ColumnList columns = this.fieldInfoReader.getStatement().getColumns();
			for (TableReference item : (ColumnList<TableReference>)columns)
			{
				String colName = item.getColumnName();
				if (item instanceof ColumnRef2 && PlatformUtils.arrayContains(colList, colName, true))
				{
					resolveColumns = true;
					break;	
				}
			}
			
			if (!resolveColumns)
			    this.eventRelation = null;
			else
				this.fieldInfoReader.getStatement().getColumns().add(new ColumnRef2(this.eventRelation, "IsAllDayEvent"));					    	
        }
        else
        {
        	this.eventRelation = null;
        }
	}

    /**
     * Returns normally when no known pattern matches; each match throws a QueryValidationException
     * with code 500 that lists the required column names.
     */
    private void throwQueryErrors(String message) throws ApiException
    {
        int queryErrorIndex = message.indexOf("[sf:MALFORMED_QUERY]");
        int queryErrorIndex2 = message.indexOf("[sf:EXTERNAL_OBJECT_UNSUPPORTED_EXCEPTION]");
        if (queryErrorIndex >= 0)
        {
            // Takes the text between the first '[' and ']' that follow "column is required" and
            // splits it on commas.
            int index = message.indexOf("column is required");
            if (index >= 0)
            {
                message = message.substring(index);
                index = message.indexOf("[");
                int index2 = message.indexOf("]");
                throw new QueryValidationException(
                        "500", PlatformUtils.split(message.substring(index + 1, index2), ","));
            }
            else if (PlatformUtils.contains(message, "Implementation restriction: When querying the Vote object, you must filter using the following syntax", true))
            {
                throw new QueryValidationException("500", new String[] {"ParentId","ParentType","Id"});
            }                            
        }
        else if (queryErrorIndex2 >= 0)
        {
            int index = message.indexOf("Where clauses should contain");
            if (index >= 0)
            {       	
                // 29 skips the 28-character phrase and one more character; the last two characters
                // of the message are dropped before splitting on commas.
                message = message.substring(index + 29);
                message = message.substring(0, message.length() - 2);
                throw new QueryValidationException("500", PlatformUtils.split(message, ","));
            }
	        else
	        {
	        	index = message.indexOf("The WHERE clause must contain a ");
	        	if (index >= 0)
	        	{
	                // 32 is the length of "The WHERE clause must contain a ", so the names run
	                // from there to "field expression".
	                message = message.substring(index + 32, message.indexOf("field expression"));
	                throw new QueryValidationException("500", PlatformUtils.split(message, ","));
	        	}
	        }
        }

    }		
}
