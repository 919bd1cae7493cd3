package AlmeVio;

/** The service's date literal NEXT_90_DAYS. */
public class DateLiteral08 extends DateLiteral {
  public DateLiteral08(ConnectionContext connection) {
    super(connection, "NEXT_90_DAYS");
  }
}
