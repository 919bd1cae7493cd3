package AlmeVio;

/** DATE_MINUS_N_DAYS(n): the date today minus n days, worked out by the driver (yyyy-MM-dd). */
public class DateMinusDayLiteral extends DateLiteral {
  public DateMinusDayLiteral(ConnectionContext connection) {
    super(connection, "DATE_MINUS_N_DAYS");
  }

  public String getText() {
    return shifted(-1, false);
  }
}
