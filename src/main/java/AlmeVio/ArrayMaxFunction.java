/*
 * Returns the largest array element as a formatted double; each element is parsed with a 0.0
 * fallback, and an empty array gives 0.0.
 */
package AlmeVio;

public class ArrayMaxFunction implements FunctionInfo {

	@Override
	public String getInfo() {		
		return "<rsb:info title='[rss:attr | arraymax()]' desc='Returns the maximum value of the attribute array elements." +
					"'><ns prefix=String " + 
					"        name=http://formatters.example/formatters/string /><output desc='A double value.'/></rsb:info>";
	}

	@Override
	public String format(String[] value, String[] paramValue) throws ApiException {
		double dValue = 0.0;
		for (int i = 0; i < value.length; i++) {
			double cValue = ConnectorUtils.parseDouble(value[i], 0.0);
			// Seeding from element 0 keeps all-negative input right: {"-5","-2"} gives -2, not
			// 0.0.
			if (i == 0) {
				dValue = cValue;
			}
			else {
				dValue = Math.max(dValue, cValue);
			}
		}
		return ConnectorUtils.formatDouble(dValue);
	}
}
