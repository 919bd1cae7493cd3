package AlmeVio;

/** DATE_PLUS_N_DAYS(n): the date today plus n days, worked out by the driver (yyyy-MM-dd). */
public class DatePlusDayLiteral extends DateLiteral {
  public DatePlusDayLiteral(ConnectionContext connection) {
    super(connection, "DATE_PLUS_N_DAYS");
  }

  public String getText() {
    return shifted(1, false);
  }
}
