package AlmeVio;

/**
 * The protocol an AbstractConnection does its work through: it connects and closes, takes the
 * connection's options, parameters, timeouts and log, and reports which cache entries it holds.
 */
public interface ProtocolHandler {

  void setLogger(LogWriter logger);

  void connect() throws Exception;

  void close() throws ApiException;

  void setOption(String name, String value) throws Exception;

  void setContextOption(String name, String value, String productName) throws Exception;

  void setFlaggedOption(String name, String value, int flags) throws Exception;

  void setRawOption(String name, String value) throws Exception;

  void setParameter(String name, String value) throws Exception;

  void log(int level, String category, String tag, String message) throws Exception;

  void setFlag(boolean on) throws Exception;

  void setMode(int mode) throws Exception;

  void setTimeoutMillis(int millis) throws Exception;

  void setPollInterval(int millis) throws Exception;

  void setBlocking(boolean blocking) throws Exception;

  void setBufferSize(int bytes) throws Exception;

  void setEventListener(EventRelay listener);

  boolean isCached(String name);

  void evictEntry(String name) throws Exception;
}
