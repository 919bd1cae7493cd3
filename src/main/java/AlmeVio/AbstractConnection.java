package AlmeVio;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for connections that delegate their work to a protocol handler.
 */
@SuppressWarnings("unused")
public abstract class AbstractConnection {
  
  /**
   * Parameters with these names are kept on the connection by setParameter and never reach the
   * protocol.
   */
  public static String VERBOSITY_KEY = "Verbosity";
  public static String LOG_FILE_KEY = "LogFile";
  public static String LOG_FORMAT_KEY = "LogFormat";
  public static String RTK_KEY = "RTK";
  
  protected String productName = "";
  protected String protocolName = "";
  protected boolean loggingEnabled = false;
  protected String rtkValue = null;
  
  /**
   * -1 means cache expiry is off, and the value is measured in minutes.
   */
  private int cacheTimeoutMinutes = -1;
  private int verbosity = 1;
  // by default, output goes to system out
  private String logFile = null;
  private int logFormat = 0;
  private ProtocolHandler protocol = null;
  /**
   * One relay is created for each connection and handed to every protocol that initProtocol
   * creates.
   */
  private EventRelay eventListener = new EventRelay(this);
  private LogWriter logger;
  private CleanupTimer cleanupTimer;
  /**
   * This maps cache entry names to the time they were last touched, and is locked on itself
   * because the cleanup timer reads it from another thread.
   */
  private Hashtable<String, Date> timestamps = new Hashtable<String, Date>();
  
  /**
   * Initializes a new instance of the Connection class.
   */
  protected AbstractConnection() {
    super();
  }
  
  /**
   * Sets the product name string.
   */
  public void setProductName(String value) {
    productName = value;
  }
  
  /**
   * Sets the protocol name string.
   */
  public void setProtocolName(String value) throws ApiException {
    protocolName = value;
  }
  
  /**
   * Gets the protocol type identifier.
   * 
   * @return String representing the protocol identifier
   */
  public abstract String getProtocolId();
  
  /**
   * Opens a connection to the service endpoint.
   */
  public void connect() throws Exception {
    // prepare must create the protocol, since setLogger runs before the null check and would fail
    // if it had not.
    prepare();
    protocol.setLogger(logger);
    if (protocol != null)
      protocol.connect();
  }
  
  /**
   * Closes the current connection to the service endpoint.
   */
  public void disconnect() throws Exception {
      try {
        if (protocol != null)
          protocol.close();
      }
      finally {
        // The protocol and timer references are dropped even if close or stop throws.
        protocol = null;
      }
      try {
        if (cleanupTimer != null)
          cleanupTimer.stop();
      }
      finally {
        cleanupTimer = null;
      }
  }
  
  /**
   * Opens and logs in to the named session, then closes it again.
   * An error with code "600" is ignored.
   * 
   * @param sessionName
   *          the session to be opened
   */
  public void runSession(String sessionName) throws Exception {
    SessionManager manager = SessionManager.getInstance();
    ConnectionConfig config = (ConnectionConfig)manager.getConnection(getProtocolType(), sessionName);
    try {
      config.open();
      config.login();
    } catch (ApiException ex) {
      // Error code 600 from open or login is ignored, and the session is always closed afterwards.
      if (!PlatformUtils.equalsIgnoreCase("600",
      ex.getCode()))
        throw ex;
    } finally {
      try {config.close();} catch (Exception e) {}
    }
  }
  
  /**
   * Sets the named string option on underlying protocol.
   * 
   * @param optionName
   *          the name of the option to be set
   * @param optionValue
   *          the new value
   */
  public void setOption(String optionName, String optionValue) throws Exception {
    if (protocol != null)
      protocol.setOption(optionName, optionValue);
  }
  
  /**
   * Sets the named string option on underlying protocol, passing the product name.
   * 
   * @param optionName
   *          the name of the option to be set
   * @param optionValue
   *          the new value
   */
  public void setContextOption(String optionName, String optionValue) throws Exception {
    if (protocol != null)
      protocol.setContextOption(optionName, optionValue, productName);
  }
  
  /**
   * Sets the named flagged option on underlying protocol.
   * 
   * @param optionName
   *          the name of the option to be set
   * @param optionValue
   *          the new value
   * @throws Exception
   */
  public void setFlaggedOption(String optionName, String optionValue) throws Exception {
    if (protocol != null)
      protocol.setFlaggedOption(optionName, optionValue, 255);
  }
  
  /**
   * Evicts the named entry from every cache category.
   */
  public void removeFromAllStores(String entryName) throws Exception {
    if (protocol instanceof CacheAwareProtocol) {
      for (LogCategory category : Registry.categories)
        ((CacheAwareProtocol)protocol).evictFromCache(null, entryName, category);
    }
  }
  
  /**
   * Writes a log message on the underlying protocol.
   * 
   * @param loggingLevel
   *          the logging level for the message
   * @param loggingCategory
   *          the category of the message
   * @param loggingTag
   *          the tag of the message
   * @param message
   *          the message text
   */
  public void log(int loggingLevel, String loggingCategory, String loggingTag, String message) throws Exception {
    if (protocol != null)
      protocol.log(loggingLevel, loggingCategory, loggingTag, message);
  }
  
  /**
   * Sets a flag on the underlying protocol.
   * 
   * @param on
   *          the flag set/clear
   */
  public void setFlag(boolean on) throws Exception {
    if (protocol != null)
      protocol.setFlag(on);
  }
  
  /**
   * Sets the protocol mode.
   * 
   * @param mode
   *          the mode value
   */
  public void setMode(int mode) throws Exception {
    if (protocol != null)
      protocol.setMode(mode);
  }
  
  /**
   * Sets the waiting timeout for the component.
   * 
   * @param seconds
   *          new timeout value in seconds
   */
  public void setTimeoutSeconds(int seconds) throws Exception {
    // Setting a timeout also switches the protocol to blocking mode with a 1-second poll interval.
    int timeoutMillis = seconds * 1000;
    int pollInterval = 1000;
    // setup timeout and poll interval
    if (protocol != null) {
      protocol.setTimeoutMillis(timeoutMillis);
      protocol.setPollInterval(pollInterval);
      protocol.setBlocking(true);
    }
  }
  
  /**
   * Sets buffer size for data operation.
   * 
   * @param bytes
   *          the number of bytes
   */
  public void setBufferSize(int bytes) throws Exception {
    if (protocol != null)
      protocol.setBufferSize(bytes);
  }
  
  /**
   * Sets a parameter; logging and RTK parameters are kept locally, all others go to the protocol.
   */
  public void setParameter(String parameterName, Object parameterValue) throws Exception {
    // intercept protocol-independent parameters
    if (parameterName.equalsIgnoreCase(VERBOSITY_KEY)) {
      // The casts expect an Integer for verbosity and log format and a String for the file and
      // RTK; any other type throws ClassCastException.
      verbosity = (Integer) parameterValue;
      return;
    } else if (parameterName.equalsIgnoreCase(LOG_FILE_KEY)) {
      logFile = (String)parameterValue;
      return;
    } else if (parameterName.equalsIgnoreCase(LOG_FORMAT_KEY)) {
      logFormat = (Integer)parameterValue;
      return;
    } else if (parameterName.equalsIgnoreCase(RTK_KEY)) {
      rtkValue = (String)parameterValue;
      return;
    }
    if (protocol != null)
      protocol.setParameter(parameterName, parameterValue.toString());
  }
  
  public void setCacheTimeout(int cacheTimeout) {
    cacheTimeoutMinutes = cacheTimeout;
    // Changing the timeout stops the old timer and forgets every tracked timestamp.
    if (cleanupTimer != null) {
      cleanupTimer.stop();
      cleanupTimer = null;
      timestamps.clear();
    }
    if (cacheTimeout > 0) {
      cleanupTimer = new CleanupTimer();
      // The cleanup task runs every 5 seconds, starting immediately, and only when the timeout is
      // positive.
      cleanupTimer.schedule(new CacheCleanupTask(this), 0, 5000L);
    }
  }
  
  public void initLogger() {
    // The logger is only created here, so the logging parameters only take effect after initLogger
    // runs again.
    if (!PlatformUtils.isEmpty(logFile))
      this.logger = new FileLogWriter(logFile, verbosity, logFormat);
    else
      this.logger = null;
  }
  
  /**
   * Logs a warning message.
   * 
   * @param msg
   *          message text
   */
  public void logWarning(String msg) {
    if (logger != null)
      logger.log(2, "", msg);
    // Messages are always echoed to standard output, whether or not a file logger exists.
    System.out.println(msg);
  }

  /**
   * Logs a warning message and handles the message for localization purposes.
   * 
   * @param category
   *          category of the tag
   * @param messageType
   *          message tag
   * @param pattern
   *          message text (pattern)
   * @param args
   *          arguments for the pattern
   */
  public void logWarningFormatted(String category, int messageType,
      String pattern, String[] args) {
    String str = pattern;
    if (args != null && args.length > 0) {
      str = PlatformUtils.format(pattern, args);
    }
    if (logger != null)
      logger.log(2, category, str);
    System.out.println(str);
  }
  
  /**
   * Logs an information log message.
   * 
   * @param msg
   *          Message text
   */
  public void logInfo(String msg) {
    if (logger != null)
      logger.log(0, "", msg);
    System.out.println(msg);
  }
  
  /**
   * Logs an information log message and handles the message for localization purposes.
   * 
   * @param category
   *          category of the tag
   * @param messageType
   *          message tag
   * @param pattern
   *          message text(pattern)
   * @param args
   *          arguments for the pattern
   */
  public void logInfoFormatted(String category, int messageType,
                               String pattern, String[] args) {
    String str = pattern;
    if (args != null && args.length > 0)
      str = PlatformUtils.format(pattern, args);
    if (logger != null)
      logger.log(0, category, str);
    System.out.println(str);
  }
  
  public static String formatBytes(byte[] data) {
    StringBuilder bytesText = new StringBuilder();
    if (data == null)
      bytesText.append(" (N/A)");
    else {
      StringBuilder hexBlock = new StringBuilder();
      for (int i = 0; i < data.length; i++) {
        byte b = data[i];
        if (i > 0)
          hexBlock.append(", ");
        // Bytes are signed, so negative values print in their sign-extended form; for example 0xff
        // prints as 0xffffffff.
        hexBlock.append(String.format("0x%x", b));
      }
      bytesText.append(" ").append(hexBlock.toString());
    }
    return bytesText.toString();
  }
  
  void evictStaleEntries() {
    String[] names = null;
    synchronized (timestamps) {
      // Names are copied under the lock so eviction can run without holding it for the protocol
      // call.
      names = new String[timestamps.size()];
      int i = 0;
      Enumeration<String> e = timestamps.keys();
      while (e.hasMoreElements())
        names[i++] = (String) e.nextElement();
    }
    for (int i = 0; i < names.length; i++)
      try {
        final String name = names[i];
        boolean remove = false;
        synchronized (timestamps) {
          if (timestamps.containsKey(name)) {
            Date d = (Date) timestamps.get(name);
            Date now = new Date();
            // Whole minutes are used, so an entry is only evicted once its age is strictly greater
            // than the timeout.
            long diff = (now.getTime() - d.getTime()) / 1000 / 60;
            remove = diff > cacheTimeoutMinutes;
          }
        }
        if (remove) {
          try {
            evictEntry(name);
          } finally {
            try {
              synchronized (timestamps) {
                // The timestamp is removed even if evictEntry throws, and every per-entry error is
                // swallowed so one failure does not stop the sweep.
                if (timestamps.containsKey(name))
                  timestamps.remove(name);
              }
            } catch (Exception e) {}
          }
        }
      } catch (Exception e) {}
  }
  
  public void updateCacheEntry(String name, boolean addOrDelete) {
    synchronized (timestamps) {
      // A true flag stops tracking the name; a false flag refreshes its time only while the
      // protocol still reports it as cached.
      if (addOrDelete) {
        if (timestamps.containsKey(name))
          timestamps.remove(name);
      }
      else {
        if (!isCached(name)) {
          if (timestamps.containsKey(name))
            timestamps.remove(name);
        } else {
          timestamps.put(name, new Date());
        }
      }
    }
  }
  
  /**
   * Sets the protocol-specific string option on underlying protocol.
   * 
   * @param optionName
   *          the string name of the option
   * @param optionValue
   *          the string value of the option
   */
  protected void setRawOption(String optionName, String optionValue) throws Exception {
    if (protocol != null)
      protocol.setRawOption(optionName, optionValue);
  }
  
  /**
   * Prepares the connection before it is opened.
   */
  protected abstract void prepare() throws Exception;
  
  /**
   * Gets the type of protocol.
   * 
   * @return String value of protocol type
   */
  protected abstract String getProtocolType();
  
  /**
   * Creates an instance of the protocol factory to be used with the current protocol type.
   */
  protected abstract ProtocolFactory createProtocolFactory();
  
  /**
   * Initializes internal protocol instance.
   * 
   * @throws ApiException
   */
  public void initProtocol() throws ApiException {
    // Any existing protocol is closed before it is replaced.
    if (protocol != null)
      protocol.close();
    ProtocolFactory factory = createProtocolFactory();
    protocol = factory.create(productName, protocolName, eventListener);
    // A factory that returns null means the protocol name is not supported, and an exception is
    // thrown.
    if (protocol == null)
      throw ExceptionBuilder.create("", ExceptionBuilder.format("The {0} protocol is not supported in this version of {1}.", 
      new Object[] { protocolName, productName}), new Object[0]);
    protocol.setEventListener(eventListener);
  }
  
  private boolean isCached(String name) {
    if (protocol != null)
      return protocol.isCached(name);
    return false;
  }
  
  private void evictEntry(String name) throws Exception {
    if (protocol != null)
      protocol.evictEntry(name);
  }
}
