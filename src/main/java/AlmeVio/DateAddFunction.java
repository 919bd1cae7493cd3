/*
 * Implements DATEADD(datepart, number, date [, format]). The datepart name is lowercased and
 * looked up in a static alias table, such as "qq" for quarter. The signed integer is applied to
 * the parsed date through the matching add method, and the result is returned as the date's
 * default string or in the given format.
 */
package AlmeVio;

import java.util.Hashtable;

public class DateAddFunction extends FunctionBase 
implements FunctionInfo
{
	private static final int YEAR = 0;
	private static final int QUARTER = 1;
	private static final int MONTH = 2;
	private static final int DAY_OF_YEAR = 3;
	private static final int DAY = 4;
	private static final int WEEK = 5;
	private static final int WEEKDAY = 6;
	private static final int HOUR = 7;
	private static final int MINUTE = 8;
	private static final int SECOND = 9;
	private static final int MILLISECOND = 10;
	private static final int MICROSECOND = 11;
	private static final int NANOSECOND = 12;
	
	/**
	 * Maps every accepted datepart alias to its unit code. It is filled once in the static block
	 * and only read afterwards; the Integer values come from autoboxing.
	 */
	private static Hashtable DATE_PART_MAP = new Hashtable();
	
	static
	{
		DATE_PART_MAP.put("year",YEAR);
		DATE_PART_MAP.put("yy",YEAR);
		DATE_PART_MAP.put("yyyy",YEAR);
		DATE_PART_MAP.put("quarter",QUARTER);
		DATE_PART_MAP.put("qq",QUARTER);
		DATE_PART_MAP.put("q",QUARTER);
		DATE_PART_MAP.put("month",MONTH);
		DATE_PART_MAP.put("mm",MONTH);
		DATE_PART_MAP.put("m",MONTH);
		DATE_PART_MAP.put("dayofyear",DAY_OF_YEAR);
		DATE_PART_MAP.put("dy",DAY_OF_YEAR);
		DATE_PART_MAP.put("y",DAY_OF_YEAR);
		DATE_PART_MAP.put("day",DAY);
		DATE_PART_MAP.put("dd",DAY);
		DATE_PART_MAP.put("d",DAY);
		DATE_PART_MAP.put("week",WEEK);
		DATE_PART_MAP.put("wk",WEEK);
		DATE_PART_MAP.put("ww",WEEK);
		DATE_PART_MAP.put("weekday",WEEKDAY);
		DATE_PART_MAP.put("dw",WEEKDAY);
		DATE_PART_MAP.put("hour",HOUR);
		DATE_PART_MAP.put("hh",HOUR);
		DATE_PART_MAP.put("minute",MINUTE);
		DATE_PART_MAP.put("mi",MINUTE);
		DATE_PART_MAP.put("n",MINUTE);
		DATE_PART_MAP.put("second",SECOND);
		DATE_PART_MAP.put("ss",SECOND);
		DATE_PART_MAP.put("s",SECOND);
		DATE_PART_MAP.put("millisecond",MILLISECOND);
		DATE_PART_MAP.put("ms",MILLISECOND);
		DATE_PART_MAP.put("microsecond",MICROSECOND);
		DATE_PART_MAP.put("mcs",MICROSECOND);
		DATE_PART_MAP.put("nanosecond",NANOSECOND);
		DATE_PART_MAP.put("ns",NANOSECOND);
	}
	
	@Override
	public String getHelpXml()
	{
		return "<rsb:info title='DATEADD (datepart , integer_number , date [, dateformat])' "+
			"desc='Returns the datetime value that results from adding the specified number (a signed integer) to " +
			"the specified date part of the date.'>"+
			"<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"+
		    "<input name='datepart' desc='The part of the date to add the specified number to. The valid " +
			"values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear " +
			"(dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), " +
			"and millisecond (ms)." +
			"' req=true/>" +
		 	"<input name='number' desc='The number to be added.' req=true/>"+
		 	"<input name='date' desc='The expression of the datetime data type.'"+
			" />"+
			"<input name='dateformat' desc='The optional output date format.'"+
			" />" +
		 	"<output desc='The new date.'"+
			" xs:type='date'/>" +
			"</rsb:info>";
	}


	@Override
	public String evaluate(String parameters[]) 
		throws ConnectorException
	{
		// Accepts only three or four parameters; anything else is rejected.
		if (parameters.length < 3)
			throw ErrorFactory.create(PlatformUtils.getName(this), "You must set one parameter.");

		if (parameters.length > 4)
			throw ErrorFactory.create(PlatformUtils.getName(this), "You must set one parameter.");
		
		int number = 0;
		
		try 
		{
			// Only whole numbers in int range parse; "1.5" or an empty string raises the integer
			// error.
			number = Integer.parseInt(parameters[1]);
		} catch (Exception ex) 
		{
			throw ErrorFactory.create(PlatformUtils.getName(this), "You must provide an integer. Provided [{0}].", new Object[] {parameters[1]});
		}
		
		DateValue2 dte = null;
		
		try
		{
			dte = DateValue2.parse(parameters[2]);
		}
		catch(Exception ex)
		{
			throw ErrorFactory.create(PlatformUtils.getName(this), "The value is not a valid datetime. Provided [{0}].", new Object[] {parameters[2]});
		}

		String strFormat = null;
		
		// A fourth parameter that is null leaves strFormat null, so the default string form is
		// returned.
		if (parameters.length > 3)
			strFormat = parameters[3];

		// A null datepart becomes "", which is not in the table, so it ends in the invalid date
		// part error.
		String strDatepart = (parameters[0] == null) ? "" : parameters[0].toLowerCase();
		
		int iDatepart = -1;
		
		// Unknown names keep -1 and fall to the default branch.
		if (DATE_PART_MAP.containsKey(strDatepart))
		{
			iDatepart = ((Integer) DATE_PART_MAP.get(strDatepart)).intValue();
		}
		
		switch(iDatepart)
		{
		case YEAR:
			dte.addYears(number);
			break;
		case QUARTER:
			// Quarters are counted as three months each, so number=2 adds 6 months.
			dte.addMonths(3*number);
			break;
		case WEEK:
			// Weeks are counted as seven days each, so number=-1 subtracts 7 days.
			dte.addDays(7*number);
			break;
		// weekday and dayofyear both add plain days.
		case WEEKDAY:
		case DAY_OF_YEAR:
		case DAY:
			dte.addDays(number);
			break;
		case MONTH:
			dte.addMonths(number);
			break;
		case HOUR:
			dte.addHours(number);
			break;
		case MINUTE:
			dte.addMinutes(number);
			break;
		case SECOND:
			dte.addSeconds(number);
			break;
		case MILLISECOND:
			dte.addMilliseconds(number);
			break;
		case MICROSECOND:
			throw ErrorFactory.create("dateadd", "Microsecond is not yet supported.");
		case NANOSECOND:
			throw ErrorFactory.create("dateadd", "Nanosecond is not yet supported.");
		default:
			throw ErrorFactory.create("dateadd", "Invalid date part string [{0}].",new Object[] {strDatepart});
		}
		
		if (strFormat == null)
			return dte.toString();
		return dte.format(strFormat);
	}
}
