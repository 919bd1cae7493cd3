/*
 * SQL CURRENT_TIMESTAMP function typed as java.sql.Types.TIMESTAMP. After validateArguments
 * accepts the empty argument list, it returns DateValue2.now().
 */
package AlmeVio;

import java.sql.Types;

/**
 * CURRENT_TIMESTAMP function.
 *
 */
public class CurrentTimestampFunction2 extends AbstractFunction {

	public CurrentTimestampFunction2() {
		super("CURRENT_TIMESTAMP", Types.TIMESTAMP, 0, 0);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] params)
			throws Exception {
		validateArguments(params);
		return DateValue2.now();
	}
}
