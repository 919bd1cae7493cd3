package AlmeVio;

/**
 * Contains symbols used in syntax transformation.
 */
class SyntaxSymbols
{
  /** Opening bracket symbol */
  public static final String OPEN_BRACKET = "[";
  /** Closing bracket symbol */
  public static final String CLOSE_BRACKET = "]";
  /** Semicolon symbol */
  public static final String SEMICOLON = ";";
  /** Hash symbol */
  public static final String HASH = "#";
  /** Equals symbol */
  public static final char EQUALS = '=';
  /** Colon symbol */
  public static final char COLON = ':';
}
