package AlmeVio;

/** The service's date literal NEXT_QUARTER. */
public class DateLiteral11 extends DateLiteral {
  public DateLiteral11(ConnectionContext connection) {
    super(connection, "NEXT_QUARTER");
  }
}
