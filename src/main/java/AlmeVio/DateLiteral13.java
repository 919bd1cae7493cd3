package AlmeVio;

/** The service's date literal LAST_YEAR. */
public class DateLiteral13 extends DateLiteral {
  public DateLiteral13(ConnectionContext connection) {
    super(connection, "LAST_YEAR");
  }
}
