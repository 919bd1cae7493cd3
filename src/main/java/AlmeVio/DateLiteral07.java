package AlmeVio;

/** The service's date literal LAST_90_DAYS. */
public class DateLiteral07 extends DateLiteral {
  public DateLiteral07(ConnectionContext connection) {
    super(connection, "LAST_90_DAYS");
  }
}
