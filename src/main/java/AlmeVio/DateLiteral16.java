package AlmeVio;

/** The service's date literal NEXT_N_DAYS. */
public class DateLiteral16 extends DateLiteral {
  public DateLiteral16(ConnectionContext connection) {
    super(connection, "NEXT_N_DAYS");
  }
}
