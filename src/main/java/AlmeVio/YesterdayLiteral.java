package AlmeVio;

/** The service's date literal YESTERDAY. */
public class YesterdayLiteral extends DateLiteral {
  public YesterdayLiteral(ConnectionContext connection) {
    super(connection, "YESTERDAY");
  }
}
