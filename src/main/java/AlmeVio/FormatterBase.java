package AlmeVio;

/**
 * A formatter that removes text from the attribute value.
 */
public abstract class FormatterBase extends ValueFormatter {
    public abstract String removeWhitespace(String value, String[] params) throws Exception;

    @Override
    public String formatValue(String value, String[] params) throws Exception {
        return removeWhitespace(value, params);
    }
}
