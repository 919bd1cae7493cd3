package AlmeVio;

/** The service's date literal LAST_QUARTER. */
public class DateLiteral10 extends DateLiteral {
  public DateLiteral10(ConnectionContext connection) {
    super(connection, "LAST_QUARTER");
  }
}
