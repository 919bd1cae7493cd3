package AlmeVio;

/**
 * SessionHelper under the name MetadataDeployer and SalesforceUpdateCommand call its
 * populateProperties by.
 */
public class ConnectionPropertiesBuilder extends SessionHelper {
}
