package AlmeVio;

/**
 * Base of the authentication components: the context they are made in, the NTLM negotiate flags
 * they ask for (Unicode, NTLM, always sign, extended session security, target info, 128-bit keys),
 * and their properties read or set by name, NegotiateFlags here.
 */
public class AuthComponent {

  protected final Object context;
  protected int negotiateFlags = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00080000 | 0x00800000 | 0x20000000;

  public AuthComponent(Object context) {
    this.context = context;
  }

  /**
   * Reads the property (its value as text) or sets it (returns ""); an unknown name is an error.
   */
  protected String getProperty(PropertyRequest p) throws DecodeException {
    if (p.isNamed("NegotiateFlags")) {
      if (p.isRead()) {
        return String.valueOf(negotiateFlags);
      }
      negotiateFlags = Integer.parseInt(p.getStringValue().trim());
      return "";
    }
    throw new DecodeException(104, "Unknown property: " + p.getName() + ".");
  }
}
