package AlmeVio;

/**
 * Stand-in for the licence service that SalesforceDriverInfo's licence lookups talk to. The service
 * cannot be reached from here, so this stand-in always refuses: no licence, no serial number and
 * no telemetry handle are ever issued.
 */
public class LicenseManager {
    public static final String REFUSED = "The licence service refused the request: no licence is installed.";

    public static String getLicenseDesc() {
        return REFUSED;
    }

    public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] daysLeft) throws ApiException {
        throw new ApiException("LicenseException", REFUSED);
    }

    /**
     * Asks for a licence by product key, or for a trial by name and email, to be kept in
     * fileLocation.
     */
    public static void installLicense(String productKey, String name, String email, String fileLocation) throws ApiException {
        throw new ApiException("LicenseException", "The licence service refused the request: no licence was issued.");
    }

    public static Telemetry getTelemetryInstance() {
        return null;
    }
}
