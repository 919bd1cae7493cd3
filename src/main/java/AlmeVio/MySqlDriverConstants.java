/*
 * Driver name, version and charset strings, plus fixed maximum lengths for names and text.
 */
package AlmeVio;

public class MySqlDriverConstants {
	public static String
	driverName = "Acme MySQL Remoting",
	driverVersion = "5.0.0";
	public static String
	charset = "utf8";
	public final static int
	MAX_NAME_LENGTH = 255,
	MAX_TEXT_LENGTH = 512;
}
