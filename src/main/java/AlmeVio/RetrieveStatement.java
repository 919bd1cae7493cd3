package AlmeVio;

/** A read of an object by a date range given in WHERE; SoqlBuilder reads the range from it. */
public class RetrieveStatement extends Logger {
  RetrieveStatement(String text, TableRef table) {
    super(text, table);
  }
}
