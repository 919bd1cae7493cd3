/*
 * Pairs a service connection with a session component in final fields, set at construction and
 * returned as given.
 */
package AlmeVio;

public final class ServicePair {

    private final ServiceConnection connection;
    private final BaseComponent session;

    public ServicePair(ServiceConnection connection, BaseComponent session) {
        this.connection = connection;
        this.session = session;
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    public BaseComponent getSession() {
        return session;
    }
}
