package AlmeVio;

/**
 * AggregateFunctions (the connector's configuration: op registry, options, server-side function
 * names) under the name the SOQL builders use.
 */
public class SalesforceConnectorConfig extends AggregateFunctions {
}
