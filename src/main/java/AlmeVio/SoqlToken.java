package AlmeVio;

/**
 * One token of a SQL or SOQL text. text is the token as the parser sees it: a string literal or a
 * quoted identifier without its quotes, a parameter with its leading ? or @.
 */
public final class SoqlToken {
  public final TokenType type;
  public final String text;
  /** The same as text. */
  public final String value;
  /** True for string literals and quoted identifiers ("x", [x], `x`). */
  public final boolean quoted;
  /** Offset of the token's first character in the source. */
  final int start;

  SoqlToken(TokenType type, String text, boolean quoted, int start) {
    this.type = type;
    this.text = text;
    this.value = text;
    this.quoted = quoted;
    this.start = start;
  }

  /**
   * Case-insensitive match of an unquoted token, for keywords and for ",", ".", "*" and the other
   * operators.
   */
  public boolean matches(String s) {
    return !quoted && type != TokenType.End && text.equalsIgnoreCase(s);
  }

  @Override
  public String toString() {
    return type == TokenType.End ? "end of text" : text;
  }
}
