package AlmeVio;

/** The service's date literal NEXT_YEAR. */
public class DateLiteral14 extends DateLiteral {
  public DateLiteral14(ConnectionContext connection) {
    super(connection, "NEXT_YEAR");
  }
}
