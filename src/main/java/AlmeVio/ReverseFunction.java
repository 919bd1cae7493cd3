package AlmeVio;

/**
 * Function that reverses a string.
 */
public class ReverseFunction extends AbstractFunction {

	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------

	/**
	 * Initializes the function.
	 */
	public ReverseFunction() {
		super("REVERSE", 12, 1, 1);
	}

	// ---------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------

	/**
	 * Evaluates the function expecting the given parameters.
	 * 
	 * @param oContext
	 *            The evaluation context.
	 * @param oParams
	 *            An array of the functions parameters.
	 * @return The result of the function.
	 * @exception Exception
	 *                An error was encountered evaluating the function.
	 */
	@Override
	public Object evaluate(EvalContext oContext, Object[] oParams) throws Exception {

		// Parameter validation runs before oParams[0] is read.
		checkParameters(oParams);

		// Check for NULL
		if (isNull(oParams[0])) {
			// A null argument gives null, not an empty string.
			return null;
		}

		// StringBuffer.reverse keeps surrogate pairs in order, so "ab😀" becomes "😀ba" rather than
		// splitting the emoji; "abc" gives "cba".
		return new StringBuffer(converter.asString(oParams[0], null)).reverse().toString();
	}

}
