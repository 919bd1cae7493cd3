package AlmeVio;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time read from text in the formats the driver meets (ISO dates and datetimes with or
 * without zone, times, common US forms) and written with SimpleDateFormat patterns, where "zzz"
 * stands for the ISO zone offset the service expects (+01:00, or Z).
 */
public class DateValue2 {
  static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
      "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "HH:mm:ss.SSSXXX", "HH:mm:ssXXX", "HH:mm:ss.SSS", "HH:mm:ss", "h:mm a", "HH:mm"};
  private static final DateValue2 CLOCK = new DateValue2(0);
  private final Calendar calendar;
  private TimeZone zone = TimeZone.getDefault();

  public DateValue2(long millis) {
    calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
  }

  public DateValue2(int year, int month, int day) {
    this(year, month, day, 0, 0, 0);
  }

  public DateValue2(int year, int month, int day, int hour, int minute, int second) {
    calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day, hour, minute, second);
  }

  public static DateValue2 now() {
    return new DateValue2(System.currentTimeMillis());
  }

  /** The clock, as currentMillis() reads it. */
  public static DateValue2 getInstance() {
    return CLOCK;
  }

  public long currentMillis() {
    return System.currentTimeMillis();
  }

  /** A date from a Date, a number of milliseconds, or text. */
  public static DateValue2 of(Object value) throws ApiException {
    if (value instanceof Date) {
      return new DateValue2(((Date) value).getTime());
    }
    if (value instanceof Number) {
      return new DateValue2(((Number) value).longValue());
    }
    return parse(String.valueOf(value));
  }

  /** The point in time this value holds. */
  public DateValue2 getDate() {
    return this;
  }

  public static DateValue2 parse(String text) throws ApiException {
    return parse(text, false, true);
  }

  /**
   * Reads text in any of the known formats. Text without a zone is read in UTC when utc is set,
   * else in the local zone; lenient lets the calendar roll over out-of-range fields.
   */
  public static DateValue2 parse(String text, boolean utc, boolean lenient) throws ApiException {
    if (text == null) {
      throw new ApiException("DateException", "No date value given.");
    }
    String s = text.trim();
    for (String f : FORMATS) {
      DateValue2 d = tryParse(s, f, utc, lenient);
      if (d != null) {
        return d;
      }
    }
    throw new ApiException("DateException", "The value '" + text + "' is not a valid date.");
  }

  /** Reads text in the given format. */
  public static DateValue2 parse(String text, String format, boolean utc) throws ApiException {
    DateValue2 d = text == null ? null : tryParse(text.trim(), format, utc, false);
    if (d == null) {
      throw new ApiException("DateException", "The value '" + text + "' does not match the format " + format + ".");
    }
    return d;
  }

  private static DateValue2 tryParse(String s, String format, boolean utc, boolean lenient) {
    SimpleDateFormat f = new SimpleDateFormat(format);
    f.setLenient(lenient);
    if (utc) {
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    ParsePosition p = new ParsePosition(0);
    Date d = f.parse(s, p);
    if (d == null || p.getIndex() != s.length()) {
      return null;
    }
    DateValue2 v = new DateValue2(d.getTime());
    if (utc) {
      v.zone = TimeZone.getTimeZone("UTC");
    }
    return v;
  }

  public String format(String pattern) {
    return formatWithZone(pattern, zone);
  }

  public String formatWithZone(String pattern, TimeZone zone) {
    SimpleDateFormat f = new SimpleDateFormat(pattern.replace("zzz", "XXX"));
    f.setTimeZone(zone);
    return f.format(calendar.getTime());
  }

  public long getTime() {
    return calendar.getTimeInMillis();
  }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  /** The month, 1 to 12. */
  public int getMonth() {
    return calendar.get(Calendar.MONTH) + 1;
  }

  /** The last day of this value's month, 28 to 31. */
  public int lastDayOfMonth() {
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  /** A date for a number of milliseconds, read in UTC when utc is set. */
  public static DateValue2 fromMillis(long millis, boolean utc) {
    DateValue2 d = new DateValue2(millis);
    if (utc) {
      d.zone = TimeZone.getTimeZone("UTC");
    }
    return d;
  }

  /** The value as JDBC gives a timestamp. */
  public java.sql.Timestamp getValue() {
    return new java.sql.Timestamp(getTime());
  }

  public DateValue2 addYears(int n) {
    return add(Calendar.YEAR, n);
  }

  public DateValue2 addDays(int n) {
    return add(Calendar.DAY_OF_MONTH, n);
  }

  public DateValue2 addMonths(int n) {
    return add(Calendar.MONTH, n);
  }

  public DateValue2 addHours(int n) {
    return add(Calendar.HOUR_OF_DAY, n);
  }

  public DateValue2 addMinutes(int n) {
    return add(Calendar.MINUTE, n);
  }

  public DateValue2 addSeconds(int n) {
    return add(Calendar.SECOND, n);
  }

  public DateValue2 addMilliseconds(int n) {
    return add(Calendar.MILLISECOND, n);
  }

  /** Moves this value, as the callers that drop the result expect, and returns it. */
  private DateValue2 add(int field, int n) {
    calendar.add(field, n);
    return this;
  }

  public String toString() {
    return format("yyyy-MM-dd'T'HH:mm:ss.SSSzzz");
  }
}
