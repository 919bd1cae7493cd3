package AlmeVio;

/** Table information attached to a TableReference; keyColumn names the key of the table. */
public class TableInfo {
  public String keyColumn;
}
