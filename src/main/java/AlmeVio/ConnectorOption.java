package AlmeVio;

/**
 * The keys of the connector's options (AggregateFunctions.options).
 */
public enum ConnectorOption {
    ADOOpsTableAliasAsPrefix, AllowDateLiterals, AllowEvaluateCriteria, CreateSchemaProcedures, CustomizedSysTableColumns,
    CustomizedSysTables, ExpandAsteriskColumn, ExternalBulkInfoColumns, HasEmbeddedOAuthToken, IsBulkModeSupport,
    KeyProperties, NormalizationOptions, PagingMode, PreferredDateFormats, ProviderOptionsExtensionClass,
    PseudoColumns, PseudoTableProvider, QueryEvaluation, QuerySlicer, ReplicationSupportDeleted,
    ReplicationTimeCheckColumns, SQLCapabilityCriteria, ServerSideFunctions, SourceResolvesBatchSize,
    SupportNoTableQuery, SupportsAccessMultipleIdSelect, SupportsDateLiterals, UseNewHttpApi, UseOAuth, ValidateInsertColumns,
    XAuthProperties
}
