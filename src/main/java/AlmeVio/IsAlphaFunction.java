/*
 * Formatter function that reports whether a value consists only of letters, returning configurable
 * strings for the yes and no cases.
 */
package AlmeVio;

public class IsAlphaFunction extends AbstractFunction2 implements FunctionInfo {
  @Override
  public String getHelpText() {
    return new StringBuilder()
      .append("<rsb:info title='[rss:attr | ").append(PlatformUtils.getName(this)).append("([ifalpha][, ifnotalpha])]' desc='Returns true (or ifalpha) if all characters in the attribute value are alphabetic and there is at least one character, false (or ifnotalpha) otherwise.'>")
      .append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />")
      .append("<input name='ifalpha' desc='The optional value returned if the attribute value is alphabetic.' default= 'true' />")
      .append("<input name='ifnotalpha' desc='The optional value returned if the attribute value is not alphabetic.' default= 'false' />")
      .append("<output desc='The string true/false or ifalpha/ifnotalpha as described.'/>")
      .append("</rsb:info>")
      .toString();
  }

  @Override
  public String evaluate(String value, String[] parameters) throws ApiException {
    // Defaults are true and false. The first parameter replaces the letters result and the second
    // the non-letters result, so parameters {"Y"} gives Y or false.
    String ifalpha = "true";
    String ifnotalpha = "false";
    if (parameters != null && parameters.length > 0) {
      ifalpha = parameters[0];
    }
    if (parameters != null && parameters.length > 1) {
      ifnotalpha = parameters[1];
    }
    // Null or empty values never count as alphabetic.
    if (PlatformUtils.isNullOrEmpty(value)) {
      return ifnotalpha;
    }
    // Each char is checked with Character.isLetter, so abc yields ifalpha while ab1 or a b yields
    // ifnotalpha. A letter outside the Basic Multilingual Plane is stored as two surrogate chars,
    // which isLetter(char) rejects.
    for (int i = 0; i < value.length(); i++) {
      if (!Character.isLetter(value.charAt(i))) {
        return ifnotalpha;
      }
    }
    return ifalpha;
  }
}
