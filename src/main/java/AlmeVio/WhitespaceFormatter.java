/*
 * Formatter that deletes all whitespace from an attribute value.
 */
package AlmeVio;

/**
    This is the class that implements the nowhitespace() method.
*/
public class WhitespaceFormatter extends FormatterBase implements FunctionInfo {

    static final String whitespaceRegex= "\\s+";
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | nowhitespace() ]' desc='Removes the white space from the string represented by the atttribute value.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='The string without the space.'/></rsb:info>";
    }

    @Override
    public String removeWhitespace(String tnv, String[] attributes) throws ConnectorException {
        // The pattern matches each run of whitespace and removes it, e.g. " a b\tc " becomes
        // "abc"; a null value throws NullPointerException.
        return tnv.replaceAll(whitespaceRegex,"");
    }
}
