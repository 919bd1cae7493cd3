/*
 * Wraps a ClientComponent so a secondary client shares its connection settings and sends log text,
 * messages and transfer dumps back to it. The constructor copies proxy, SSL settings, timeout, log
 * writer, local host, user agent, cookies and the GuiAvailable setting, and creates its own event
 * handler only when the wrapped component has one. writeLog and fireMessage pass straight through,
 * while the separator and transfer methods write to the wrapped component's text or binary log
 * only when its logging is enabled.
 */
package AlmeVio;

class ForwardingLogger extends ClientBase
{
  private ClientComponent delegate;
  
  public ForwardingLogger(ClientComponent rc, Object host)
  {
    super(null, host);
    delegate = rc;
    setProxy(delegate.getProxy());
    setSslSettings(delegate.getSslSettings());
    setTimeout(delegate.getTimeout());
    setLogWriter(delegate.getLogWriter());
    if (delegate.eventHandler == null) {
      eventHandler = null;
    } else {
      eventHandler = new DefaultEventHandler();
    }
    super.setLocalHost(delegate.getLocalHost());
    setUserAgent(delegate.getUserAgent());
    setCookies(delegate.getCookies());
    config(new StringBuilder().append("GuiAvailable=").append(delegate.config("GuiAvailable")).toString());
  }
  
  @Override
  public void writeLog(String text)
  {
    delegate.writeLog(text);
  }
  
  @Override
  public void fireMessage(byte[] data, String msgType, String msgText, String msgSource, boolean[] showClient)
  {
    delegate.fireMessage(data, msgType, msgText, msgSource, showClient);
  }
  
  @Override
  public void logSeparator(int iotype)
  {
    // iotype 0 writes to the text log and 1 to the binary log, each only when that log's size is
    // above zero; any other iotype writes nothing.
    if ((delegate != null) && (delegate.isLogEnabled()))
    {
      String text = "\r\n==============================================================\r\n";
      byte[] seperator = ByteUtil.toBytes(text);
      if ((iotype == 0) && (delegate.getTextLogSize() > 0)) {
        delegate.appendLog(text);
      } else if ((iotype == 1) && (delegate.getBinaryLogSize() > 0)) {
        delegate.appendBinaryLog(seperator, seperator.length);
      }
    }
  }
  
  @Override
  public void logTransfer(int iotype)
  {
    if ((delegate != null) && (delegate.isLogEnabled())) {
      if (iotype == 0) {
        delegate.appendLog(getTransferText());
      } else {
        // Every iotype other than 0 goes to the binary log.
        delegate.appendBinaryLog(getTransferBytes(), getTransferBytes().length);
      }
    }
  }
  
  @Override
  public void onLog(int level, String info, String error)
  {
    // Writes info and a CRLF to the wrapped component's log writer; level and error are not used.
    delegate.logWriter.append(info);
    delegate.logWriter.append("\r\n");
  }
  
  @Override
  protected void reset()
  {
    // Saves the target's name and value before the base reset and afterwards puts them back as its
    // value and default.
    String oldName = target.getName();
    String oldTable = target.getValue();
    super.reset();
    target.setValue(oldName);
    target.setDefault(oldTable);
  }
}
