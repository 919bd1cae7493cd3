package AlmeVio;

/** The service's date literal LAST_MONTH. */
public class DateLiteral05 extends DateLiteral {
  public DateLiteral05(ConnectionContext connection) {
    super(connection, "LAST_MONTH");
  }
}
