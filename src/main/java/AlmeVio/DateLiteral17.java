package AlmeVio;

/** The service's date literal N_DAYS_AGO. */
public class DateLiteral17 extends DateLiteral {
  public DateLiteral17(ConnectionContext connection) {
    super(connection, "N_DAYS_AGO");
  }
}
