package AlmeVio;

/**
 * Reads the behaviour flags a statement runs with (bit 2: only the result's schema is wanted).
 */
public class BehaviorHelper {
  public static final int SCHEMA_ONLY = 2;

  public static boolean isSchemaOnly(Integer behavior) {
    return behavior != null && (behavior.intValue() & SCHEMA_ONLY) != 0;
  }
}
