package AlmeVio;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a value of the current user's Windows registry with the system's reg tool.
 */
public class RegistryReader {

  /**
   * The value of name under HKEY_CURRENT_USER\key; fails when the key or the value is not there.
   */
  public static String readValue(String key, String name) throws Exception {
    Process reg = new ProcessBuilder("reg", "query", "HKCU\\" + key, "/v", name).redirectErrorStream(true).start();
    String text;
    try (InputStream in = reg.getInputStream()) {
      text = new String(in.readAllBytes(), Charset.defaultCharset());
    }
    if (reg.waitFor() == 0) {
      for (String line : text.split("\r?\n")) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts.length >= 2 && parts[0].equalsIgnoreCase(name) && parts[1].startsWith("REG_")) {
          String value = parts.length == 3 ? parts[2] : "";
          // numbers are shown in hex: 0x1
          return parts[1].equals("REG_DWORD") ? String.valueOf(Long.decode(value)) : value;
        }
      }
    }
    throw new DecodeException(0, "The registry value " + key + "\\" + name + " is not set.");
  }
}
