/*
 * Function that returns the last day of the quarter containing a date, after first shifting the
 * date by an optional number of whole quarters.
 */
package AlmeVio;

public class QuarterFunction extends AbstractFunction {
	public QuarterFunction() {
		super("LDQUARTER", 93, 1, 2);
	}

	@Override
	public Object evaluate(EvalContext ectx, Object args[]) throws Exception {
		checkArgs(args);
		DateValue2 temp = converter.toDate(args[0], DateValue2.now());
		if(args.length >= 2) {
			int quarters = converter.toInteger(args[1], 0);
			temp.addMonths(3 * quarters);
		}
		/* Move forward to the last month of the quarter */
		int m = temp.getMonth();
		// With 1-based months, as the formula assumes, May (5) gives 2 - 4 % 3 = 1 and moves to
		// June. March, June, September and December give 0.
		m = 2 - (m - 1) % 3;
		temp.addMonths(m);
		DateValue2 result = new DateValue2(temp.getYear(), temp.getMonth(), temp.lastDayOfMonth());
		return result;
	}
}
