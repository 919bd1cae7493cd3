package AlmeVio;

/** LOCAL_TODAY: today's date in the driver's time zone (yyyy-MM-dd), not the service user's. */
public class LocalTimeZoneLiteral extends DateLiteral {
  public LocalTimeZoneLiteral(ConnectionContext connection) {
    super(connection, "LOCAL_TODAY");
  }

  public String getText() {
    return DateValue2.now().format("yyyy-MM-dd");
  }
}
