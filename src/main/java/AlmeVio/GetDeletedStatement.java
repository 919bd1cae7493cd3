package AlmeVio;

/** GETDELETED FROM t [WHERE ...]: the deleted records of t in a date range. */
public class GetDeletedStatement extends RetrieveStatement {
  GetDeletedStatement(String text, TableRef table) {
    super(text, table);
  }
}
