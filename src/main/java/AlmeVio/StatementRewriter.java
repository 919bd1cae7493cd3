package AlmeVio;

/**
 * Puts a rewritten SELECT in the place of the original one, keeping the original's text and
 * parameters.
 */
public class StatementRewriter {
  public static SelectStatement apply(SelectStatement original, SelectStatement rewritten) {
    if (rewritten == null || rewritten == original) {
      return original;
    }
    rewritten.text = original.getText();
    rewritten.parameters = original.parameters;
    return rewritten;
  }
}
