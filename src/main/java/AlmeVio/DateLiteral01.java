package AlmeVio;

/** The service's date literal THIS_WEEK. */
public class DateLiteral01 extends DateLiteral {
  public DateLiteral01(ConnectionContext connection) {
    super(connection, "THIS_WEEK");
  }
}
