package AlmeVio;

/** The service's date literal THIS_FISCAL_YEAR. */
public class DateLiteral18 extends DateLiteral {
  public DateLiteral18(ConnectionContext connection) {
    super(connection, "THIS_FISCAL_YEAR");
  }
}
