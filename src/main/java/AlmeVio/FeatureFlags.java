package AlmeVio;

import java.util.BitSet;

/**
 * Numbered behaviour switches of the script items. Feature 5 lets a bare "*" pattern match
 * attributes in any namespace; no feature is switched on by default.
 */
public class FeatureFlags {
    private static final BitSet ENABLED = new BitSet();

    public static boolean isEnabled(int feature) {
        return ENABLED.get(feature);
    }
}
