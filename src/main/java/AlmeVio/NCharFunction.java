package AlmeVio;

/**
 * Implements NCHAR(n): returns the one character whose code is n, for n from 0 to 65535.
 */
public class NCharFunction extends FunctionBase 
implements FunctionInfo
{
	@Override
	public String getHelpXml()
	{
		return "<rsb:info title='NCHAR(integer_expression)' "+
			"desc='Returns the Unicode character with the specified integer code as defined by the Unicode standard.'>"+
			"<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"+
		 "<input name='integer_expression' desc='The integer from 0 through 255. ' req=true/>"+
		 "<output desc='The Unicode character corresponding to the specified integer code.'/>" +
		 "</rsb:info>";
	}


	@Override
	public String evaluate(String parameters[]) 
		throws ConnectorException
	{
		if (parameters.length != 1)
			throw ErrorFactory.create(PlatformUtils.getName(this), "You must set one parameter.");

		// A null argument returns a string holding only the NUL character, not null.
		if (parameters[0] == null)
			return  "\0";
		
		int nChar = -1;
		
		try
		{
			nChar = Integer.parseInt(parameters[0]);
		}
		catch(Exception ex)
		{
			// a non-numeric value keeps -1
		}
		
		// Out-of-range and non-numeric input both give null. For example, "65" gives "A" and
		// "70000" gives null.
		if ((nChar < 0) || (nChar > 65535))
			return null;
		
		return ""+((char) nChar);
	}
}
