package AlmeVio;

/** DESCRIBE t / DESC t. */
public class DescribeStatement extends Logger {
  DescribeStatement(String text, TableRef table) {
    super(text, table);
  }
}
