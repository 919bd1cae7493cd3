package AlmeVio;

/**
 * A date literal a query may name as L_<NAME>() or L_<NAME>(n) in place of a date value: one of
 * the service's own literals (THIS_WEEK, LAST_N_DAYS:n, ...), written as is, or a date the driver
 * works out itself (see the subclasses that override getText).
 */
public class DateLiteral {
  protected final ConnectionContext connection;
  private final String name;
  protected int parameter = -1;

  protected DateLiteral(ConnectionContext connection, String name) {
    this.connection = connection;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setParameter(int parameter) {
    this.parameter = parameter;
  }

  /** The literal as SOQL takes it: NAME, or NAME:n when it was given a number. */
  public String getText() {
    return parameter < 0 ? name : name + ":" + parameter;
  }

  /** Today moved by the parameter (1 when none) times unit days or months, as yyyy-MM-dd. */
  protected String shifted(int sign, boolean months) {
    int n = sign * (parameter < 0 ? 1 : parameter);
    DateValue2 d = DateValue2.now();
    return (months ? d.addMonths(n) : d.addDays(n)).format("yyyy-MM-dd");
  }
}
