package AlmeVio;

/** The service's date literal NEXT_MONTH. */
public class DateLiteral06 extends DateLiteral {
  public DateLiteral06(ConnectionContext connection) {
    super(connection, "NEXT_MONTH");
  }
}
