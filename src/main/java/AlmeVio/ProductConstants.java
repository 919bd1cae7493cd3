/*
 * Fixed vendor name, product name and version strings used for identification.
 */
package AlmeVio;

public class ProductConstants {
	public static final String
	VENDOR_NAME = "Acme";
	public static final String
	PRODUCT_NAME = "Salesforce",
	PRODUCT_VERSION = "21.0.7930.0";
}
