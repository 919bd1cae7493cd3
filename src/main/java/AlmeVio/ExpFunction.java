/*
 * SQL EXP function: returns e raised to its single argument as a Double, or null when the argument
 * is null. Its type code 8 is java.sql.Types.DOUBLE.
 */
package AlmeVio;

public class ExpFunction extends AbstractFunction {

	public ExpFunction() {
		super("EXP", 8, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		validateArguments(args);
		if (isNull(args[0])) {
			return null;
		}

		return Double.valueOf(Math.pow(2.718281828459045D, ValueConverter.toDouble(args[0], 1.0F)));
	}
}
