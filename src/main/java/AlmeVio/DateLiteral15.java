package AlmeVio;

/** The service's date literal LAST_N_DAYS. */
public class DateLiteral15 extends DateLiteral {
  public DateLiteral15(ConnectionContext connection) {
    super(connection, "LAST_N_DAYS");
  }
}
