package AlmeVio;

/** DATE_MINUS_N_MONTHS(n): the date today minus n months, worked out by the driver (yyyy-MM-dd). */
public class DateMinusMonthLiteral extends DateLiteral {
  public DateMinusMonthLiteral(ConnectionContext connection) {
    super(connection, "DATE_MINUS_N_MONTHS");
  }

  public String getText() {
    return shifted(-1, true);
  }
}
