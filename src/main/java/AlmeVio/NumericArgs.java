package AlmeVio;

/**
 * Reads the numeric arguments of a SQL function given as text.
 */
public class NumericArgs {
    /** Puts the number in result[0]; false when the text is no number. */
    public static boolean tryParse(String text, double[] result) {
        try {
            result[0] = Double.parseDouble(text.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void reportInvalid(String function, String text) throws ApiException {
        throw ErrorFactory.create(function, "The value [{0}] is not a valid number.", new Object[] { text });
    }
}
