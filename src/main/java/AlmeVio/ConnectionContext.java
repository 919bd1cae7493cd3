package AlmeVio;

/**
 * The connection's properties and the values the driver keeps on it, such as the captured login
 * session; ConnectionInfo is the connection.
 */
public interface ConnectionContext extends ApiConnection {
    /**
     * ConnectionConfig's checks under the names the ops that see the connection as this use.
     */
    default void setConstraint(String constraintType, String operation) throws ApiException {
        if (this instanceof ConnectionConfig) {
            ((ConnectionConfig) this).validateConstraint(constraintType, operation);
        }
    }

    default void applyConstraint(Object constraintType, String operation) throws ApiException {
        setConstraint((String) constraintType, operation);
    }

    default String getLocation() {
        return this instanceof ConnectionConfig ? ((ConnectionConfig) this).getLocation() : get("Location");
    }

    void set(String name, String value);

    /**
     * The values kept for the connection's operations, such as the credentials stored by
     * SalesforceConnector.storeCredentials.
     */
    QueryContext getQueryContext();
}
