package AlmeVio;

/**
 * The name under which NameMapper.createOperation runs ConvertLeadOperation (salesforceConvertLead).
 */
public class ConvertLeadAction extends ConvertLeadOperation {
}
