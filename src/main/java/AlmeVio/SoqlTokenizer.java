package AlmeVio;

import java.util.Vector;

/**
 * Splits SQL or SOQL text into SoqlTokens. The whole text is read at construction; a text that
 * cannot be split (an unclosed quote) gives an error at the token where it starts. '--' and
 * slash-star comments are skipped.
 */
public final class SoqlTokenizer {
  /** Words that start or join clauses; any other word is an Identifier. */
  private static final String[] KEYWORDS = {"SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING",
    "ORDER", "LIMIT", "OFFSET", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "AS",
    "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "INSERT", "INTO", "VALUES",
    "UPDATE", "SET", "DELETE", "ASC", "DESC", "DISTINCT", "TRUE", "FALSE", "UNION", "NULLS",
    "USING", "TOP", "WITH", "EXISTS"};

  private final String source;
  private final Vector<SoqlToken> tokens = new Vector<SoqlToken>();
  private final Vector<Integer> ends = new Vector<Integer>();
  private String error;
  private int index;

  public SoqlTokenizer(String source) {
    this.source = source == null ? "" : source;
    scan();
  }

  private void scan() {
    String s = source;
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
        while (i < n && s.charAt(i) != '\n') i++;
        continue;
      }
      if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
        int e = s.indexOf("*/", i + 2);
        i = e < 0 ? n : e + 2;
        continue;
      }
      if (c == '\'' || c == '"' || c == '[' || c == '`') {
        char close = c == '[' ? ']' : c;
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
          if (i >= n) {
            error = "Unclosed quote at " + (start + 1);
            return;
          }
          char d = s.charAt(i++);
          if (d == '\\' && c == '\'' && i < n) {
            b.append(s.charAt(i++));
          } else if (d == close) {
            // A doubled closing quote stands for the quote itself.
            if (i < n && s.charAt(i) == close) {
              b.append(close);
              i++;
            } else {
              break;
            }
          } else {
            b.append(d);
          }
        }
        add(c == '\'' ? TokenType.String : TokenType.Identifier, b.toString(), true, start, i);
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
          int j = i + 1;
          if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) j++;
          if (j < n && Character.isDigit(s.charAt(j))) {
            i = j;
            while (i < n && Character.isDigit(s.charAt(i))) i++;
          }
        }
        add(TokenType.Number, s.substring(start, i), false, start, i);
      } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
        while (i < n && isWordChar(s.charAt(i))) i++;
        String word = s.substring(start, i);
        add(isKeyword(word) ? TokenType.Keyword : TokenType.Identifier, word, false, start, i);
      } else if (c == '?' || (c == '@' && i + 1 < n && (isWordChar(s.charAt(i + 1)) || s.charAt(i + 1) == '@'))) {
        i++;
        while (i < n && (isWordChar(s.charAt(i)) || s.charAt(i) == '@')) i++;
        add(TokenType.Parameter, s.substring(start, i), false, start, i);
      } else if (c == '(') {
        add(TokenType.Open, "(", false, start, ++i);
      } else if (c == ')') {
        add(TokenType.Close, ")", false, start, ++i);
      } else if (c == '.') {
        add(TokenType.Dot, ".", false, start, ++i);
      } else if (c == ',') {
        add(TokenType.Comma, ",", false, start, ++i);
      } else {
        i++;
        if (i < n) {
          String two = s.substring(start, i + 1);
          if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||"))
            i++;
        }
        add(TokenType.Operator, s.substring(start, i), false, start, i);
      }
    }
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  private static boolean isKeyword(String word) {
    for (String k : KEYWORDS) {
      if (k.equalsIgnoreCase(word)) return true;
    }
    return false;
  }

  private void add(TokenType type, String text, boolean quoted, int start, int end) {
    tokens.add(new SoqlToken(type, text, quoted, start));
    ends.add(Integer.valueOf(end));
  }

  /** The message of a text that could not be split, or null. */
  String getError() {
    return error;
  }

  public boolean atEnd() {
    return index >= tokens.size();
  }

  /** The next token, without consuming it; at the end a token of type End. */
  public SoqlToken peek() {
    return at(index);
  }

  /** The token after the next one. */
  SoqlToken peek2() {
    return at(index + 1);
  }

  public SoqlToken next() {
    SoqlToken t = at(index);
    if (index < tokens.size()) index++;
    return t;
  }

  /** The token before the one consumed last (an End token when there is none). */
  public SoqlToken previous() {
    return at(index - 2);
  }

  /** The character offset just after the last consumed token. */
  public int position() {
    return index == 0 ? 0 : ends.get(index - 1).intValue();
  }

  /** Consumes the next token, which must match the keyword or symbol. */
  public SoqlToken expect(String keyword) throws ApiException {
    SoqlToken t = peek();
    if (!t.matches(keyword)) {
      throw new ApiException("SQL", "Expected " + keyword + " but found " + t + " at " + (t.start + 1) + ".");
    }
    return next();
  }

  private SoqlToken at(int i) {
    if (i < 0 || i >= tokens.size()) return new SoqlToken(TokenType.End, "", false, source.length());
    return tokens.get(i);
  }
}
