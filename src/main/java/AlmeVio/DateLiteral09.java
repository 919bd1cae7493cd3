package AlmeVio;

/** The service's date literal THIS_QUARTER. */
public class DateLiteral09 extends DateLiteral {
  public DateLiteral09(ConnectionContext connection) {
    super(connection, "THIS_QUARTER");
  }
}
