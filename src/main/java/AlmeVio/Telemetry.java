package AlmeVio;

/**
 * The telemetry handle that the licence service issues with a licence. Its stand-in
 * (LicenseManager) always refuses, so no instance is ever made.
 */
public final class Telemetry {
    private Telemetry() {
    }
}
