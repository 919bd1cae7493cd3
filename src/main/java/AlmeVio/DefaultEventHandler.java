package AlmeVio;

/**
 * The event handler a client component has unless it is given another: a message meant for the
 * user (showClient) is written to standard error when the component has no GUI (its GuiAvailable
 * setting is not true), and is then marked as shown.
 */
public class DefaultEventHandler {

  public void handle(ClientComponent component, String msgType, String msgText, String msgSource, boolean[] showClient) {
    if (showClient != null && showClient.length > 0 && showClient[0] && !PlatformUtils.toBoolean(component.config("GuiAvailable"), false)) {
      System.err.println(msgSource + " " + msgType + ": " + msgText);
      showClient[0] = false;
    }
  }
}
