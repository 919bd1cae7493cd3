/*
 * Implements the JSON_MIN function. evaluate passes the whole parameter array to
 * JsonPathUtils.selectValues, reads each selected value as a double and returns the smallest one
 * formatted by PlatformUtils.doubleToString. getDescription returns an rsb:info markup string that
 * describes the json and jsonpath inputs and the output.
 */
package AlmeVio;

import java.util.Iterator;
import java.util.Vector;

/**
 * Function to get the minimum value in JSON
 */
public class JsonMinFunction extends FunctionBase implements FunctionInfo
{
  /**
	 * Get description about this function that includes information like
	 * function name, description, input parameters, and return value
	 */
  @Override
  public String getDescription()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info title='JSON_MIN(json, jsonpath)' desc='Get the minimum value in json according to the JSONPath expression. Return value is numeric or null.'>");

    sb.append("<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />");

    // inputs
    sb.append("<input name='json' desc='The JSON document to compute.' required='true'/>");
    sb.append("<input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/>");

    // output
    sb.append("<output desc='Get the minimum value in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/>");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String evaluate(String[] prms) throws ApiException
  {
    final String funcName = "JSON_MIN";
    // With no parameters the else branch raises an error; a null JSON document returns null
    // without selecting anything.
    if (prms.length >= 1)
    {
      if (prms[0] == null)
        return null;
      
      // Select the values from the JSON document.
      Vector json = JsonPathUtils.selectValues(prms);
      // The minimum starts at Double.MAX_VALUE so that any real value replaces it. For selected
      // values "3", "" and "-1.5", the empty one is skipped, the minimum becomes 3 and then -1.5,
      // and "-1.5" is formatted for the result.
      double minValue = Double.MAX_VALUE;
      Iterator it = json.iterator();
      while(it.hasNext())
      {
        String val = (String)it.next();
        if(PlatformUtils.isNullOrEmpty(val))
          continue;
        
        try
        {
          double dVal = ValueConverter.toDouble(val, 0.0f);
          if (dVal < minValue)
            minValue = dVal;
        }catch(Exception ex)
        {
          // Any conversion failure is rethrown as a ValidationException that names the value, so a
          // single non-numeric value fails the whole call instead of being skipped.
          throw new ValidationException("The value " + val + " is not a numeric.");
        }
      }
      
      return PlatformUtils.doubleToString(minValue);
    }
    else
    {
      throw ErrorFactory.create(funcName, "You must set at least one parameter.", new Object[0]);
    }
  }
  
}
