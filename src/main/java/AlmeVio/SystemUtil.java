package AlmeVio;

/**
 * The platform the driver runs on: "Android" on an Android runtime, else the operating system's
 * family as PlatformUtils.getOsName gives it ("Windows", "Mac" or "Unix").
 */
public class SystemUtil {

  public static final String platform = System.getProperty("java.vendor", "").contains("Android") ? "Android" : PlatformUtils.getOsName();

  public static boolean isPlatform(String name) {
    return platform.equalsIgnoreCase(name);
  }
}
