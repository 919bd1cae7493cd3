package AlmeVio;

/** The service's date literal THIS_MONTH. */
public class DateLiteral04 extends DateLiteral {
  public DateLiteral04(ConnectionContext connection) {
    super(connection, "THIS_MONTH");
  }
}
