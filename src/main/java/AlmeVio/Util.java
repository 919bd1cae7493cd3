package AlmeVio;

/**
 * Another name for PlatformUtils: its static helpers are reached through this class too.
 */
public class Util extends PlatformUtils {
}
