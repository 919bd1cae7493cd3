package AlmeVio;

/** The service's date literal TODAY. */
public class TodayLiteral extends DateLiteral {
  public TodayLiteral(ConnectionContext connection) {
    super(connection, "TODAY");
  }
}
