/*
 * Builds a date-time string from eight integer arguments for a function evaluator. getInfo
 * describes the arguments, and evaluate computes the value. evaluate parses the arguments in order
 * and reports the first one that is not an integer with its own message. It then formats the date
 * and time to whole seconds and appends fraction digits shaped by the precision.
 */
package AlmeVio;

public class DateTimeFromPartsFunction extends FunctionBase implements FunctionInfo
{
	/**
	 * Returns the markup description that marks all eight inputs as required and types the output
	 * as datetime.
	 */
	@Override
	public String getInfo()
	{
		return "<rsb:info title='DATETIME2FROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute, integer_seconds, integer_fractions, integer_precision)' desc='Returns the datetime value for the specified year, month, and day.'>" +
					"<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
					"<input name='year' desc='The integer expression specifying the year.' req=true/>" +
					"<input name='month' desc='The integer expression specifying the month.' req=true/>" +
					"<input name='day' desc='The integer expression specifying the day.' req=true/>" +
					"<input name='hour' desc='The integer expression specifying the hour.' req=true/>" +
					"<input name='minute' desc='The integer expression specifying the minute.' req=true/>" +
					"<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>" +
					"<input name='fractions' desc='The integer expression specifying the fractions of the second.' req=true/>" +
					"<input name='precision' desc='The integer expression specifying the precision of the fraction.' req=true/>" +
					"<output desc='The datetime value for the specified date and time and with the specified precision.' xs:type='datetime'/>" +
				"</rsb:info>";
	}

	@Override
	public String evaluate(final String[] params) throws ApiException
	{
		// The count is checked before any parsing, so a wrong count is reported even when the
		// values are also invalid.
		if (params.length != 8)
			throw ErrorFactory.create(PlatformUtils.nameOf(this), "Eight parameters are required.");

		int year = 0;
		try
		{	year = Integer.parseInt(params[0]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Year is not a valid value.");	}

		int month = 0;
		try
		{	month = Integer.parseInt(params[1]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Month is not a valid value.");	}

		int day = 0;
		try
		{	day = Integer.parseInt(params[2]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Day is not a valid value.");	}

		int hour = 0;
		try
		{	hour = Integer.parseInt(params[3]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Hour is not a valid value.");	}

		int mins = 0;
		try
		{	mins = Integer.parseInt(params[4]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Minutes is not a valid value.");	}

		int secs = 0;
		try
		{	secs = Integer.parseInt(params[5]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Seconds is not a valid value.");	}

		int fract = 0;
		try
		{	fract = Integer.parseInt(params[6]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Fraction is not valid.");	}

		int precision = 0;
		try
		{	precision = Integer.parseInt(params[7]);	}
		catch (Exception e)
		{	throw ErrorFactory.create(PlatformUtils.nameOf(this), "Precision parameter is not valid.");	}


		// The pattern stops at seconds, which is why the fraction is built separately below and
		// appended afterwards.
		DateValue2 datetime = new DateValue2(year, month, day, hour, mins, secs);
		String retVal = datetime.format("yyyy-MM-dd HH:mm:ss");

		// The fraction's decimal digits are treated as leading digits. With fract 5 and precision
		// 3 they are padded to 500. With 12345 and precision 2 they are cut to 12. With 123 and
		// precision 3 they stay 123. A precision of zero or less drops them entirely.
		String temp = fract + "";
		if (precision > temp.length())
		{
			for (int i = precision - temp.length(); i > 0; i--)
				temp += "0";
		}
		else if (precision <= 0)
			temp = "";
		else
			temp = temp.substring(0, precision);


		// Only a non-empty digit string adds a dot, so a zero or negative precision yields just
		// the seconds-level text, and precision 3 with fract 5 yields that text followed by .500.
		if (temp.length() > 0) retVal += "." + temp;

		return retVal;
	}
}
