/*
 * Static text converters for int, long and boolean, plus a date normalizer. Null gives 0, 0 or
 * false; other input is trimmed, and anything unparsable raises an ApiException that quotes the
 * value.
 */
package AlmeVio;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValueParser
{

	public static int parseInt(String p_str) throws ApiException
	{
		if (p_str == null)
			return 0;

		try
		{
			// Trimming lets " 42 " parse as 42; a value outside the int range, such as 3000000000,
			// throws.
			return Integer.parseInt(p_str.trim());
		}
		catch (Exception ex)
		{
			throw new ApiException("rsb:StrFormat", "Error parsing integer value ["
					+ p_str + "]");
		}
	}


	public static long parseLong(String p_str) throws ApiException
	{
		if (p_str == null)
			return 0;

		try
		{
			return Long.parseLong(p_str.trim());
		}
		catch (Exception ex)
		{
			throw new ApiException("rsb:StrFormat", "Error parsing long value ["
					+ p_str + "]");
		}
	}


	public static boolean parseBoolean(String p_str) throws ApiException
	{
		if (p_str == null)
			return false;

		p_str = p_str.trim();
		// Matches ignore case except for the digits: " Yes " trims to "Yes" and gives true; "1",
		// "yes" and "true" give true; "0", "no" and "false" give false; anything else, such as
		// "2", throws.
		if (p_str.equals("1") || p_str.toLowerCase().equals("yes"))
		{
			return true;
		}
		else if (p_str.toLowerCase().equals("true"))
		{
			return true;
		}
		else if (p_str.equals("0") || p_str.toLowerCase().equals("no"))
		{
			return false;
		}
		else if (p_str.toLowerCase().equals("false"))
		{
			return false;
		}
		else
		{
			throw new ApiException("rsb:StrFormat", "Error parsing boolean value ["
					+ p_str + "]");
		}
	}


	public static String normalizeDate(String p_strValue) throws ApiException
	{
		// Null becomes empty, so the fallback return never gives null; on IllegalArgumentException
		// or ParseException the input comes back unchanged.
		if (p_strValue == null)
			p_strValue = "";

		try
		{
			SimpleDateFormat df = new SimpleDateFormat("EEE, DD MMM hh:mm:ss z");
			Date d = df.parse(df.format(p_strValue));

			return d.toString();
		}
		catch (java.lang.IllegalArgumentException ex)
		{
			//nothing;
		}
		catch (java.text.ParseException ex)
		{
			//nothing
		}

		return p_strValue;
	}
}
