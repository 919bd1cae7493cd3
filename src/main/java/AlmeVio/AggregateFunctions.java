/*
 * Sets up, once at class load, a shared option table and a registry that maps upper-case operation
 * keys to handler classes, then registers a set of date-truncation units. The static block first
 * stores the options extension class and then hands the same table to registerOptions, so both
 * sets of writes land in one object. buildProvider does not touch that state; it assembles a chain
 * of providers, each built around the one before it, and wraps the last in a ProviderWrapper.
 */
package AlmeVio;

import java.util.Hashtable;

public class AggregateFunctions 
{
	/**
	 * Lookups use the full dotted key text. Hashtable is synchronized and rejects null keys or
	 * values, and putting a key twice replaces the earlier class.
	 */
	public static final Hashtable<String, Class> classRegistry = new Hashtable<String, Class>();
	public static final Hashtable<String, Class> legacyRegistry = null;

	/**
	 * Static fields initialize in textual order before the static block runs, so this table and
	 * the arrays below already exist when the block and registerOptions use them.
	 */
	public static final ConnectorOptions options = new ConnectorOptions();

	/**
	 * Holds CONVERTCURRENCY, then the thirteen date names of dateTruncUnits in the same order,
	 * then the aggregate and label names.
	 */
	public static final String[] 	serverSideFunctionNames = new String[] {"CONVERTCURRENCY",
			"CALENDAR_MONTH", "CALENDAR_QUARTER", "CALENDAR_YEAR",
			"DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY",
			"FISCAL_MONTH", "FISCAL_QUARTER", "FISCAL_YEAR",
			"HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR",
			"SUM", "AVG", "MIN", "MINDATE", "MAX", "COUNT", "COUNT_DISTINCT", "TOLABEL", "DISTINCT"};

	/**
	 * The trailing comma after the last name is legal in a Java array initializer and adds no
	 * element, so the array has thirteen entries.
	 */
	public static final String[] 	dateTruncUnits = 
	{
		"CALENDAR_MONTH", "CALENDAR_QUARTER", "CALENDAR_YEAR",
		"DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY",
		"FISCAL_MONTH", "FISCAL_QUARTER", "FISCAL_YEAR",
		"HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR",	
	};

	static {
		// This runs before registerOptions, and registerOptions never writes this key, so the
		// entry survives.
		options.put(ConnectorOption.ProviderOptionsExtensionClass, ProviderOptionsExtension.class);
		registerOptions(options);

		// Keys are matched as exact strings, so a lookup with different letter case finds no
		// class.
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.CREATETABLE", CreateTableOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.ALTERTABLE", AlterTableOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.DROPTABLE", DropTableOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.EXECUTEOPERATION", ExecuteOperation.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.CREATESCHEMA", SchemaCreator.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.LISTCOLUMNS", ListColumnsOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.TESTCONNECTION", TestConnectionOperation.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.SELECT", SoqlQueryHandler.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.ADD", SalesforceRowWriter.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.UPDATE", SalesforceUpdateCommand.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.GETDELETED", GetDeleted.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.DELETE", DeleteOperation.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.LISTTABLES", ListTablesOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.UPLOADATTACHMENT", UploadAttachmentCommand.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.UPLOADDOCUMENT", UploadDocumentOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.DOWNLOADATTACHMENT", DownloadAttachmentOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.DOWNLOADDOCUMENT", DownloadDocumentOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.GETFORMULAS", GetFormulasOperation.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.QUERYBATCH", QueryBatchOperation.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.RETRIEVE", RetrieveCommand.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.DEPLOY", MetadataDeployer.class);
		classRegistry.put("RSSBUS.SALESFORCEADOOPS.DEPLOYDETAILS", DeployDetailsOperation.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.CREATEREPORTSCHEMA", ReportSchemaWriter.class);

		classRegistry.put("RSSBUS.SALESFORCEADOOPS.LISTINDEXES", ListIndexesOperation.class);

		// Twelve units are registered here, one for each dateTruncUnits name other than DAY_ONLY,
		// and all of them use the same trailing arguments.
		DateTruncRegistry.register(new DateTruncUnit("CALENDAR_MONTH", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("CALENDAR_QUARTER", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("CALENDAR_YEAR", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("DAY_IN_MONTH", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("DAY_IN_WEEK", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("DAY_IN_YEAR", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("FISCAL_MONTH", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("FISCAL_QUARTER", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("FISCAL_YEAR", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("HOUR_IN_DAY", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("WEEK_IN_MONTH", 4, 1, 1, false));
		DateTruncRegistry.register(new DateTruncUnit("WEEK_IN_YEAR", 4, 1, 1, false));
	}

	/**
	 * Builds the provider stack from the inside out. BaseProvider gets a null inner provider, and
	 * each later layer receives the previous layer plus the same connectionInfo. The object
	 * returned is always a ProviderWrapper around the outermost layer.
	 */
	public static DataProvider buildProvider(ConnectionInfo connectionInfo, ProviderType providerType) {

		// Only ALTERNATE adds a PagingProvider between the row and result layers. Any other value,
		// null included, falls through to the three-layer chain below.
		if (providerType == ProviderType.ALTERNATE) {
			BaseProvider provider1 = new BaseProvider(connectionInfo, null);
			RowProvider provider2 = new RowProvider(connectionInfo, provider1);
			PagingProvider provider3 = new PagingProvider(connectionInfo, provider2);
			ResultProvider provider4 = new ResultProvider(connectionInfo, provider3);

			return new ProviderWrapper(connectionInfo, provider4);
		}

		// The default chain is Base, then Row, then Result, with no paging layer.
		BaseProvider provider1 = new BaseProvider(connectionInfo, null);
		RowProvider provider2 = new RowProvider(connectionInfo, provider1);
		ResultProvider provider3 = new ResultProvider(connectionInfo, provider2);

		return new ProviderWrapper(connectionInfo, provider3);
	}

	/**
	 * Fills the given table with this connector's fixed settings, and a put on a key already
	 * present replaces its value. The static block calls this once on the shared options; calling
	 * it on a separate table gives that table the same settings.
	 */
	public static void registerOptions(ConnectorOptions options) 
	{
		options.put(ConnectorOption.SourceResolvesBatchSize, true);
		options.put(ConnectorOption.ExternalBulkInfoColumns, ExternalBulkInfoColumns.class);
		options.put(ConnectorOption.PseudoTableProvider, PhantomTableCheck.class);
		options.put(ConnectorOption.IsBulkModeSupport, true);

		// Lists extra column names that queries may use beyond a table's real columns, passed as
		// one string array.
		options.put(ConnectorOption.PseudoColumns, (Object) new String[]{"SOQL",
				"ExternalIdColumn", "SFRealtionshipType", "JobId", "RecordType", "ColumnDelimiter", "FilterScope"});

		// embedded OAuth options
		options.put(ConnectorOption.UseOAuth, (Object) "*");
		options.put(ConnectorOption.HasEmbeddedOAuthToken, true);
		options.put(ConnectorOption.XAuthProperties, (Object) "User,Password");

		// stored procedures for schemas
		options.put(ConnectorOption.CreateSchemaProcedures, (Object) new String[] {"CreateReportSchema.RSB", "CreateSchema.RSB"});

		// parsing and formatting date values
		options.put(ConnectorOption.PreferredDateFormats, (Object) new String[] { "yyyy-MM-dd'T'HH:mm:ss.fffZ", "yyyy-MM-dd'T'HH:mm:ss.fffzzz"});
		options.put(ConnectorOption.SupportsDateLiterals, true);

		// queries
		options.put(ConnectorOption.QuerySlicer, QuerySlicer.class);

		// system table customization
		options.put(ConnectorOption.CustomizedSysTableColumns, (Object) new String[]
				{"DisplayName=label", "InternalName=internal", "SalesforceType=sf_type"});
		// Each entry is two names joined by '=', in the same form as the column customizations
		// above.
		options.put(ConnectorOption.CustomizedSysTables, (Object) new String[]
				{"DisplayName=label", "DisplayNamePlural=labelPlural", "InternalName=internal",
						"SupportGetDeleted=SupportGetDeleted"});

		// replication
		options.put(ConnectorOption.ReplicationTimeCheckColumns,
				(Object) new String[] {"SystemModstamp", "LastModifiedDate", "CreatedDate", "LoginTime"});
		options.put(ConnectorOption.ReplicationSupportDeleted,
				true);

		options.put(ConnectorOption.ExpandAsteriskColumn, true);
		// This reads the array declared near the top, which is already initialized because it
		// comes before the static block. If it were declared after the block, null would be stored
		// here.
		options.put(ConnectorOption.ServerSideFunctions, (Object) serverSideFunctionNames);

		options.put(ConnectorOption.ADOOpsTableAliasAsPrefix, true);

		// table joins and query processing
		options.put(ConnectorOption.NormalizationOptions, (Object) OptionParser.parseList("RightJoin,RemoveDistinctIfColumnUnique,UniqueAlias"));
		options.put(ConnectorOption.SupportsAccessMultipleIdSelect, true);
		// A new PagingModeImpl is created on each call, so separate option tables do not share one
		// instance.
		options.put(ConnectorOption.PagingMode, new PagingModeImpl());
		options.put(ConnectorOption.SQLCapabilityCriteria, (Object) SqlCapabilities.criteria);
		options.put(ConnectorOption.QueryEvaluation, SoqlFilterBuilder.class);
		options.put(ConnectorOption.KeyProperties,
				(Object) new String[] {"User"});

		options.put(ConnectorOption.UseNewHttpApi, true);
		options.put(ConnectorOption.ValidateInsertColumns, true);
	}
}
