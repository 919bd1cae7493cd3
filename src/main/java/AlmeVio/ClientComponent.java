package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP client component: its transport settings (proxy, SSL socket factory, timeout, local
 * host, user agent, cookies), its configuration settings, the text and binary logs of its
 * exchanges, and the handler of the messages it fires. Its text log is its log writer; without one
 * nothing is logged.
 */
public class ClientComponent {

  public DefaultEventHandler eventHandler = new DefaultEventHandler();
  public StringBuffer logWriter = new StringBuffer();
  private final ByteArrayOutputStream binaryLog = new ByteArrayOutputStream();
  private final Hashtable<String, String> settings = new Hashtable<String, String>();
  private ProxySettings proxy;
  private SSLSocketFactory sslSettings;
  private int timeout = 60;
  private String localHost;
  private String userAgent;
  private String cookies;

  public ProxySettings getProxy() { return proxy; }
  public void setProxy(ProxySettings proxy) { this.proxy = proxy; }
  public SSLSocketFactory getSslSettings() { return sslSettings; }
  public void setSslSettings(SSLSocketFactory sslSettings) { this.sslSettings = sslSettings; }
  public int getTimeout() { return timeout; }
  public void setTimeout(int timeout) { this.timeout = timeout; }
  public StringBuffer getLogWriter() { return logWriter; }
  public void setLogWriter(StringBuffer logWriter) { this.logWriter = logWriter; }
  public String getLocalHost() { return localHost; }
  public void setLocalHost(String localHost) { this.localHost = localHost; }
  public String getUserAgent() { return userAgent; }
  public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
  public String getCookies() { return cookies; }
  public void setCookies(String cookies) { this.cookies = cookies; }

  /**
   * "Name=Value" sets a configuration setting and returns ""; "Name" returns its value ("" when
   * not set). Names are compared ignoring case.
   */
  public String config(String setting) {
    int eq = setting.indexOf('=');
    if (eq >= 0) {
      settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
      return "";
    }
    String value = settings.get(setting.trim().toLowerCase());
    return value == null ? "" : value;
  }

  public boolean isLogEnabled() {
    return logWriter != null;
  }

  public void appendLog(String text) {
    if (isLogEnabled()) {
      logWriter.append(text);
    }
  }

  public void appendBinaryLog(byte[] data, int length) {
    if (isLogEnabled()) {
      binaryLog.write(data, 0, length);
    }
  }

  public int getTextLogSize() {
    return isLogEnabled() ? logWriter.length() : 0;
  }

  public int getBinaryLogSize() {
    return binaryLog.size();
  }

  /**
   * Writes a line to the text log.
   */
  public void writeLog(String text) {
    appendLog(text + "\r\n");
  }

  /**
   * Hands a message to the event handler; with none it is dropped.
   */
  public void fireMessage(byte[] data, String msgType, String msgText, String msgSource, boolean[] showClient) {
    if (eventHandler != null) {
      eventHandler.handle(this, msgType, msgText, msgSource, showClient);
    }
  }
}
