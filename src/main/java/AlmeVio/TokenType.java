package AlmeVio;

/**
 * Kinds of SoqlToken. Commas are Comma and operators (= < * + ...) are Operator; both are told
 * apart through SoqlToken.matches. End is the token after the last one.
 */
public enum TokenType {
  Identifier,
  Keyword,
  String,
  Number,
  Parameter,
  Open,
  Close,
  Dot,
  Comma,
  Operator,
  End;
}
