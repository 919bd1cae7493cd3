package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the clients that make an exchange: its target, the bytes of the transfer under way
 * (which the client fills and reset clears), and the hooks through which the exchange is logged.
 */
public abstract class ClientBase extends ClientComponent {

  protected final Object owner;
  protected final Object host;
  protected ClientTarget target = new ClientTarget("");
  protected final ByteArrayOutputStream transfer = new ByteArrayOutputStream();

  public ClientBase(Object owner, Object host) {
    this.owner = owner;
    this.host = host;
  }

  public byte[] getTransferBytes() {
    return transfer.toByteArray();
  }

  public String getTransferText() {
    return new String(getTransferBytes(), StandardCharsets.ISO_8859_1);
  }

  /**
   * Logs a separator between exchanges: iotype 0 in the text log, 1 in the binary log.
   */
  public abstract void logSeparator(int iotype);

  /**
   * Logs the transfer: iotype 0 as text, 1 as bytes.
   */
  public abstract void logTransfer(int iotype);

  public abstract void onLog(int level, String info, String error);

  /**
   * Clears the transfer and the target's value and default, keeping its name.
   */
  protected void reset() {
    transfer.reset();
    target = new ClientTarget(target.getName());
  }
}
