/*
 * Formatter that tests whether an attribute value is made only of letters and digits, and returns
 * a yes or no string that the caller can choose. getInfoXml describes its title, inputs and output
 * as an XML fragment.
 */
package AlmeVio;

public class AlphaNumericFunction extends AbstractFunction2 implements
			FunctionInfo {
	@Override
	public String getInfoXml() {
		StringBuilder info = new StringBuilder();
		info.append("<rsb:info title='[rss:attr | ").append(ConnectorUtils.getFormatterName(this)).append(
			"([ifalphanum][, ifnotalphanum]) ]' desc='Returns true (or ifalphanum) if all ");
		info.append(
			"characters in the attribute value are alphanumeric and there is at least one character, false (or ifnotalphanum) otherwise.'>").append(
			"<ns prefix=String         name=http://www.vendor.example/formatters/string />");
		info.append(
			"<input name='ifalphanum' desc='The optional value returned if the attribute value contains only alphabetic or numeric characters.' default= 'true' />").append(
			"<input name='ifnotalphanum' desc='The optional value returned if the attribute value contains nonalphabetic or nonnumeric characters.' default= 'false' />").append(
			"<output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/>");
		info.append("</rsb:info>");
		return info.toString();
	}

	@Override
	public String apply(String arg, String args[]) throws ConnectorException {
		// The defaults hold when args is null or short, so a single argument replaces only the yes
		// value.
		String ifalpha = "true", notifalpha = "false";
		if(args != null && args.length > 0) {
			ifalpha = args[0];
		}
		if(args != null && args.length > 1) {
			notifalpha = args[1];
		}
		// An empty value gives the no value, because at least one character is required.
		if(ConnectorUtils.isEmpty(arg)) {
			return notifalpha;
		}
		int pos;
		for(pos = 0; pos < arg.length(); pos++) {
			// Each char is tested on its own, so letters and digits outside ASCII also pass.
			// "ab12" returns ifalpha, while "ab-1" stops at index 2.
			if(!Character.isLetterOrDigit(arg.charAt(pos))) {
				return notifalpha;
			}
		}
		return ifalpha;
	}
}
