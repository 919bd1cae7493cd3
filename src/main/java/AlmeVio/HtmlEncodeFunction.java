package AlmeVio;

/**
 * The HTML-encode formatter.
 */
public class HtmlEncodeFunction extends AbstractFunction2 implements FunctionInfo
{
  /**
   * {@inheritDoc}
   */
  @Override
  public String getInfoXml()
  {
    return "<rsb:info title = '[rss:attr | htmlencode([escapespaces])]' desc='Converts the attribute value to an HTML-encoded string.'><ns prefix=HTML             name=http://www.formatters.example/formatters/html /><input name='escapespaces' desc='The optional boolean value specifying whether or not to encode spaces in the value. The default value is false.'/><output desc='The result of HTML encoding.'/></rsb:info>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String evaluate(String attributeValue, String[] parameters)
  {
    if (PlatformUtils.isNullOrEmpty(attributeValue))
    {
      return "";
    }

    // Space encoding is on only when the first parameter equals "true" ignoring case; any other
    // value or no parameters leaves it off, and a null or empty attribute yields an empty string.
    if (parameters != null && parameters.length > 0)
    {
      return PlatformUtils.htmlEncode(attributeValue, parameters[0].toLowerCase().equals("true"));
    }
    else
    {
      return PlatformUtils.htmlEncode(attributeValue, false);
    }
  }
}
