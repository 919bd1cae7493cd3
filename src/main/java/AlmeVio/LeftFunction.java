/*
 * Implements LEFT: given a string and a count, returns the leading count characters, clipped to
 * the string's length.
 */
package AlmeVio;

public class LeftFunction extends SqlFunction implements FunctionInfo {
	
	@Override
	public String getInfo() {
		return "<rsb:info title='LEFT ( character_expression , integer_expression )' desc='Returns the specified number of characters counting from the left of the specified string." +
		"'><ns prefix=SqlString " + 
		"        name=http://formatters.example/formatters/string /><input name='character_expression' desc='The character expression.' required='true' /><input name='integer_expression' desc='The positive integer that specifies how many characters will be returned counting from the left of character_expression.' required='true' /><output desc='The substring.'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] value) throws ApiException {
        // Exactly two arguments are needed; a null string then yields null before the count is
        // checked.
        if (value.length != 2) {
            throw ErrorFactory.create("left", "Two parameters are required.");
        }
        
	    if (value[0] == null) {
	    	return null;
	    }
        String arg = value[0];
        // -1 stays when parsing fails, so a missing or non-numeric count falls into the error
        // below.
        int count = -1;
        try {
            count = Integer.parseInt(value[1]);
        } catch (Exception noMatterE) {}
        if (count < 0) {
            throw ErrorFactory.create("left", "The count value requires a positive number.");
        }
        // Math.min clips the count: "hello" with 2 gives "he", with 9 gives "hello", and 0 gives
        // an empty string.
        return arg.substring(0, Math.min(arg.length(), count));
	}
}
