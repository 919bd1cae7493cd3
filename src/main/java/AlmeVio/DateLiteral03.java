package AlmeVio;

/** The service's date literal NEXT_WEEK. */
public class DateLiteral03 extends DateLiteral {
  public DateLiteral03(ConnectionContext connection) {
    super(connection, "NEXT_WEEK");
  }
}
