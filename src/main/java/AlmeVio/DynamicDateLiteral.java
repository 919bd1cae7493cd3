package AlmeVio;

/** NOW: the current date and time, worked out by the driver, in the service's datetime format. */
public class DynamicDateLiteral extends DateLiteral {
  public DynamicDateLiteral(ConnectionContext connection) {
    super(connection, "NOW");
  }

  public String getText() {
    return DateValue2.now().format(NameMapper.DATETIME_FORMAT);
  }
}
