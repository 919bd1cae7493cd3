package AlmeVio;

/** The service's date literal LAST_WEEK. */
public class DateLiteral02 extends DateLiteral {
  public DateLiteral02(ConnectionContext connection) {
    super(connection, "LAST_WEEK");
  }
}
