/*
 * Counts non-overlapping occurrences of the first argument in the input value and returns the
 * count as a string; getDescription gives the markup that names the function and its one required
 * input.
 */
package AlmeVio;

/**
 * A function that returns the number of occurrences in the attribute value of
 * a substring. The substring to search is specified as the first parameter.
 */
public class SubstringCountFunction extends AbstractFunction2 implements
    FunctionInfo {

  @Override
  public java.lang.String getDescription() {
    return "<rsb:info title='[rss:attr | count(substring)]' "
            + "desc='Returns the number of occurrences in the attribute "
            + "value of a substring specified by the first parameter.'>"
            + "<ns prefix=String         "
            + "name=http://www.formatters.example/formatters/string />"
            + "<input name='substring' desc='The substring to search for in "
            + "the attribute value.' required='true' />"
            + "<output desc='The number of occurrences of the "
            + "substring.'/></rsb:info>";
  }

  @Override
  public String evaluate(String input, String[] args)
          throws ConnectorException {

    String pattern;
    int pos = 0;
    int counter = 0;

    // Only args[0] is used; further arguments are ignored.
    if (args.length < 1) {
      throw new ConnectorException(ConnectorUtils.getTypeName(this),
              "You must set at least one parameter.");
    }

    pattern = args[0];

    // The empty check avoids an endless loop, since indexOf with an empty pattern keeps matching
    // at the same position; a null or empty pattern yields 0.
    while (!ConnectorUtils.isNullOrEmpty(pattern)
            && (pos = input.indexOf(pattern, pos)) != -1) {
      // Searching resumes after the match, so "aaaa" with "aa" counts 2, not 3.
      pos += pattern.length();
      counter++;
    }

    return ConnectorUtils.formatInt(counter);
  }

}
