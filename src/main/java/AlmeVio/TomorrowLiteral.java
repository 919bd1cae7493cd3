package AlmeVio;

/** The service's date literal TOMORROW. */
public class TomorrowLiteral extends DateLiteral {
  public TomorrowLiteral(ConnectionContext connection) {
    super(connection, "TOMORROW");
  }
}
