package AlmeVio;

/**
 * Implements a function which ignoring the case, checks whether
 * a string ends with a specified string.
 * 
 */
public class EndsWithFunction extends AbstractFunction {

	/**
	 * Creates an instance of the ENDSWITH function.
	 */
	public EndsWithFunction() {
		// ENDSWITH(string1, string2)
		super("ENDSWITH", 4, 2, 2);
	}
	
	/**
	 * Evaluates the function and checks if a string ends with a 
	 * specified string. Ignore case.
	 * 
	 * @param context the relevant evaluation context (expression evaluator,
	 * original expression, etc.)
	 * @param args the list of processed arguments 
	 * @return 1 if the string ends with the given string, 0 otherwise.
	 */
	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		checkArgs(args);
		if (isNull(args[0]) || isNull(args[1])) {
			return 0;
		}
		String str = Convert.asString(args[0], "");				
		String suffix = Convert.asString(args[1], "");				
		return (str.toUpperCase().endsWith(suffix.toUpperCase()) ? 1 : 0);
	}
}
