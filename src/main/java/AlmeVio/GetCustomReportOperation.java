package AlmeVio;

/**
 * The name under which ReportSchemaWriter runs AnalyticsReportMetadata: it reads a report's
 * columns and commits one row (columnname, datatype, internalname) per column.
 */
public class GetCustomReportOperation extends AnalyticsReportMetadata {
}
