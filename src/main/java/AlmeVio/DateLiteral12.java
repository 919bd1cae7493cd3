package AlmeVio;

/** The service's date literal THIS_YEAR. */
public class DateLiteral12 extends DateLiteral {
  public DateLiteral12(ConnectionContext connection) {
    super(connection, "THIS_YEAR");
  }
}
