package AlmeVio;

/**
 * The name under which NameMapper.createOperation runs ReportDataHandler (salesforceGetCustomReport):
 * the report API call that also takes the ReportFilter as a POST body.
 */
public class XmlHandler extends ReportDataHandler {
}
