package AlmeVio;

/**
 * FIPS mode: when set, the TLS pseudo-random functions are computed by the BCFIPS provider's KDF.
 */
public class FipsConfig {
  public static boolean fipsEnabled = false;
}
