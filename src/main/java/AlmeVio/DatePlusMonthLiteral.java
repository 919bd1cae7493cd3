package AlmeVio;

/** DATE_PLUS_N_MONTHS(n): the date today plus n months, worked out by the driver (yyyy-MM-dd). */
public class DatePlusMonthLiteral extends DateLiteral {
  public DatePlusMonthLiteral(ConnectionContext connection) {
    super(connection, "DATE_PLUS_N_MONTHS");
  }

  public String getText() {
    return shifted(1, true);
  }
}
