package AlmeVio;

/**
 * What the service evaluates of a SQL condition: the operators of SalesforceDriverInfo.
 */
public class SqlCapabilities {
    public static final String[] criteria = SalesforceDriverInfo.getOperators();
}
