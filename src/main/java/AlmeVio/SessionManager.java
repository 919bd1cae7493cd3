package AlmeVio;

import java.util.Hashtable;

/**
 * The driver's named sessions, by protocol type and name: a name is a connection string
 * (Name=Value pairs as after jdbc:salesforce:), whose connection is made on first use and kept.
 */
public class SessionManager {

  private static final SessionManager instance = new SessionManager();
  private final Hashtable<String, ConnectionInfo> sessions = new Hashtable<String, ConnectionInfo>();

  public static SessionManager getInstance() {
    return instance;
  }

  public synchronized ConnectionConfig getConnection(String type, String name) {
    String key = type + "|" + name;
    ConnectionInfo session = sessions.get(key);
    if (session == null) {
      session = new ConnectionInfo(SalesforceDriver.parseUrl(SalesforceDriverInfo.URL_PREFIX + name, null));
      sessions.put(key, session);
    }
    return session;
  }
}
