/*
 * Formatter that splits the attribute value on a delimiter and returns one token chosen by index;
 * getInfo gives its usage markup and evaluate does the work.
 */
package AlmeVio;

public class SplitTokenFunction extends AbstractFunction2 implements FunctionInfo
{
	@Override
	public String getInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info title='[rss:attr | ").append(PlatformUtils.nameOf(this)).append("(delimiter, integer_index)]' ");
		sb.append("desc='Splits the string represented by the attribute value into tokens delimited by the first parameter and returns the token at the index specified by the second parameter; counts from the left.'>");
		sb.append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />");
		sb.append("<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />");
		sb.append("<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />");
		sb.append("<output desc='The requested token.'/>");
		sb.append("</rsb:info>");

		return sb.toString();
	}


	@Override
	public String evaluate(String p_strValue, String[] p_arPmtParams)
			throws ApiException
	{
		if (p_arPmtParams.length < 2)
			throw new ApiException(PlatformUtils.nameOf(this), "You must set two parameters.");

		// An unparsable index counts as 1; an index of 0 or an empty value gives an empty string.
		int nIndex = PlatformUtils.toInt(p_arPmtParams[1], 1);
		if (nIndex == 0 || PlatformUtils.isEmpty(p_strValue))
			return "";

		String strDelimiter = p_arPmtParams[0];
		// An empty delimiter falls back to a single space.
		if (PlatformUtils.isEmpty(strDelimiter))
			strDelimiter = " ";

		String[] arValues = PlatformUtils.split(p_strValue, false, strDelimiter);
		int nLength = arValues.length;

		// Positive indexes count from 1 on the left and negative ones from the right. For "a,b,c":
		// index 2 becomes 1 and gives "b"; index -1 becomes 3-1=2 and gives "c"; index 4 or -4 is
		// out of range and gives "".
		if (nIndex >= 1 && nIndex <= nLength)
		{
			nIndex--;
		}
		else if (nIndex < 0 && (nLength+nIndex) >= 0)
		{
			nIndex = (nLength+nIndex);
		}
		else
		{
			return "";
		}

		p_strValue = arValues[nIndex];

		return p_strValue;
	}
}
