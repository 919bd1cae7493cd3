package AlmeVio;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a Calendar built in the default time zone. Parsing tries a specified format, then cached
 * formats, then alternate patterns, then locale formats, then default patterns.
 */
public class DateValue {
  private static DateFormatCache formatCache = new DateFormatCache();

  private Calendar calendar;

  /**
   * Creates a DateValue instance wrapping the given date.
   *
   * @param date   the date instance to wrap.
   * @param zone   the time zone in which the date will be represented.
   * @param locale the locale to carry with this instance.
   */
  private DateValue(Date date, TimeZone zone, Locale locale) {
    // The calendar keeps the given zone and locale, so getYear, getMonth and getDay read fields in
    // that zone.
    calendar = Calendar.getInstance(zone, locale);
    calendar.setTime(date);
  }

  /**
   * Returns the DateFormat object corresponding to the given format.
   * The format must be in the format of SimpleDateFormat.
   */
  public static DateFormat getDateFormat(String format) {
    return formatCache.get(format);
  }

  /**
   * Parses a date value string using the cached, locale-based and default formats.
   * The string will be parsed using default time zone and default locale.
   *
   * @param s the string to parse.
   * @return the parsed DateValue instance.
   * @throws ApiException If the string cannot be parsed.
   */
  public static DateValue parse(String s) throws ApiException {
    return parseWithCache(s, null, null, null, formatCache);
  }

  /**
   * Parses a date value string using the specified format.
   * The string will be parsed using default time zone and default locale.
   *
   * @param s      the string to parse.
   * @param format the format to use.
   * @return the parsed DateValue instance.
   * @throws ApiException If the string doesn't match the format.
   */
  public static DateValue parse(String s, String format)
    throws ApiException {
    return parseWithCache(s, format, null, null, formatCache);
  }

  /**
   * Parses a date value string using the specified format and an alternate
   * list of formats to use if none match the specified format. The string
   * will be parsed using default time zone and default locale.
   *
   * @param s           the string to parse.
   * @param format      the format to use.
   * @param altFormats  the alternate formats to use.
   * @return the parsed DateValue instance.
   * @throws ApiException If the string doesn't match the format.
   */
  public static DateValue parse(String s, String format, String[] altFormats)
    throws ApiException {
    return parseWithCache(s, format, altFormats, null, formatCache);
  }

  /**
   * Parses a date value string using the specified format and an alternate
   * list of formats to use if none match the specified format, and the
   * specified locale. The string will be parsed using default time zone and
   * the given locale.
   *
   * @param s           the string to parse.
   * @param format      the format to use.
   * @param altFormats  the alternate formats to use.
   * @param locale      the locale to use.
   * @return the parsed DateValue instance.
   * @throws ApiException If the string doesn't match the format.
   */
  public static DateValue parse(String s, String format,
    String[] altFormats, Locale locale) throws ApiException {
    return parseWithCache(s, format, altFormats, locale, formatCache);
  }

  /**
   * Parses a date value string using the specified format and an alternate
   * list of formats to use if none match the specified format, and the
   * specified locale. The string will be parsed using default time zone and
   * the given locale.
   * <pre>
   * This method always tries to parse strings in the following order:
   *
   * - using the specified format, if any, or
   * - using the cached formats, or
   * - using the specified alternate formats, if any, or
   * - using locale-based formats, or
   * - using default formats, if any.
   * </pre>
   *
   * @param s           the string to parse.
   * @param format      the format to use.
   * @param altFormats  the alternate formats to use.
   * @param locale      the locale to use.
   * @param cache       the cache to use.
   * @return the parsed DateValue instance.
   * @throws ApiException If the string doesn't match the format.
   */
  static DateValue parseWithCache(String s, String format, String[] altFormats,
    Locale locale, DateFormatCache cache)
    throws ApiException {
    DateValue value = null;

    TimeZone zone = TimeZone.getDefault();
    // A null locale means the default locale; the time zone is always the default.
    if (locale == null) locale = Locale.getDefault();

    // try specified format
    if (!PlatformUtils.isNullOrEmpty(format)) {
      DateFormat fmt = cache.get(format);
      // A format not yet in the cache is parsed with but not cached. A cached format is cached
      // again on success.
      if (fmt == null) {
        fmt = createFormat(format, zone, locale);
        // tryFormat throws when there is no match, so an explicit format that fails ends the call
        // here; the fallbacks below run only when no format is given.
        if ((value = tryFormat(s, fmt, zone, locale)) != null) return value;
      } else {
        if ((value = tryFormat(s, fmt, zone, locale)) != null) {
          cache.cacheFormat(fmt);
          return value;
        }
      }
    }

    // try cache
    if ((value = tryCache(s, cache, zone, locale)) != null) return value;

    // try specified patterns
    if (altFormats != null && altFormats.length > 0) {
      if ((value = tryPatterns(s, altFormats, cache, zone, locale)) != null) {
        return value;
      }
    }

    // try locale-based formats
    if ((value = tryLocales(s, cache, zone, locale)) != null) return value;

    // try default formats
    String[] defaultFormats = cache.getPatterns();
    if (defaultFormats != null && defaultFormats.length > 0) {
      if ((value = tryPatterns(s, defaultFormats, cache, zone, locale)) != null) {
        return value;
      }
    }

    // Reached only when every source fails, or when there were none to try.
    throw new ApiException("", "Error parsing Date value [" + s + "].");
  }

  /**
   * Tries to parse the given date value using the specified format instance.
   *
   * @param s      the date value string to parse.
   * @param format the format to use.
   * @param zone   the time zone in which the date will be represented.
   * @param locale the locale to carry with this instance.
   * @return the date value instance.
   * @throws ApiException If the string cannot be parsed.
   */
  private static DateValue tryFormat(String s, DateFormat format,
    TimeZone zone, Locale locale) throws ApiException {
    // Unlike the other try methods, this one throws instead of returning null, so a failure ends
    // the caller's search.
    Date date = parseStrict(s, format);
    if (date != null) return new DateValue(date, zone, locale);
    throw new ApiException("", "Error parsing Date value [" + s + "].");
  }

  /**
   * Attempts to parse the given date value string using the formats in
   * the specified cache.
   *
   * @param s      the date value string to parse.
   * @param cache  the cache to use.
   * @param zone   the time zone in which the date will be represented.
   * @param locale the locale to carry with this instance.
   * @return the date value instance, or null.
   */
  private static DateValue tryCache(String s, DateFormatCache cache,
    TimeZone zone, Locale locale) {
    DateValue value = null;

    // try cache
    Date date;
    // The cache is walked as a linked list from its head, and the first strict match wins.
    DateFormatCache.CacheEntry entry = cache.getHead();
    while (entry != null) {
      if ((date = parseStrict(s, entry.format)) != null) {
        return new DateValue(date, zone, locale);
      }
      entry = entry.next;
    }

    return value;
  }

  /**
   * Tries to parse the given date value string using the specified date
   * patterns. The given locale is used to apply the patterns.
   *
   * @param s        the date value string to parse.
   * @param patterns the date patterns to use.
   * @param cache    the cache to use.
   * @param zone     the time zone in which the date will be represented.
   * @param locale   the locale to carry with this instance.
   * @return the date value instance, or null.
   */
  private static DateValue tryPatterns(String s, String[] patterns,
    DateFormatCache cache, TimeZone zone, Locale locale) {
    DateValue value = null;

    SimpleDateFormat sdf = null;
    Date date;
    for (int i = 0; patterns != null && i < patterns.length; i++) {
      // One SimpleDateFormat is reused by swapping in each pattern; zone, locale and non-lenient
      // mode carry over.
      if (sdf == null) {
        sdf = createFormat(patterns[i], zone, locale);
      } else {
        sdf.applyPattern(patterns[i]);
      }
      if ((date = parseStrict(s, sdf)) != null) {
        // The winning format is cached so later values in the same layout are found by tryCache
        // first.
        cache.cacheFormat(sdf);
        return new DateValue(date, zone, locale);
      }
    }

    return value;
  }

  /**
   * Tries to parse the given date value string using the specified locale's
   * default date formats.
   *
   * @param s      the date value string to parse.
   * @param cache  the cache to use.
   * @param zone   the time zone in which the date will be represented.
   * @param locale the locale to carry with this instance.
   * @return the date value instance, or null.
   */
  private static DateValue tryLocales(String s, DateFormatCache cache,
    TimeZone zone, Locale locale) {
    DateValue value = null;

    Date date;
    ArrayList localizedFormats = cache.getLocaleFormats(locale);
    DateFormat format;
    for (int i = 0; i < localizedFormats.size(); i++) {
      format = (DateFormat) (localizedFormats.get(i));
      if ((date = parseStrict(s, format)) != null) {
        cache.cacheFormat(format);
        return new DateValue(date, zone, locale);
      }
    }

    return value;
  }

  /**
   * Parses the string using the given format, strictly.
   *
   * @param s      the string to parse.
   * @param format the format to use.
   * @return the parsed Date instance.
   */
  private static Date parseStrict(String s, DateFormat format) {
    ParsePosition pp = new ParsePosition(0);
    Date date = format.parse(s, pp);
    // The whole string must be consumed. With "yyyy-MM-dd", "2020-01-02x" stops at index 10 of 11
    // and returns null.
    return s.length() == pp.getIndex() ? date : null;
  }

  /**
   * Creates a date format instance corresponding to the specified pattern,
   * time zone and locale.
   *
   * @param pattern the date pattern.
   * @param zone    the time zone.
   * @param locale  the locale.
   * @return the date format instance.
   */
  private static SimpleDateFormat createFormat(String pattern, TimeZone zone,
    Locale locale) {
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
    // over.
    sdf.setLenient(false);
    sdf.setTimeZone(zone);
    return sdf;
  }

  /**
   * Returns the year.
   *
   * @return the year.
   */
  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  /**
   * Returns the month.
   *
   * @return the month (1 to 12).
   */
  public int getMonth() {
    // Calendar months run from 0, so 1 is added: January is 0 and becomes 1.
    return calendar.get(Calendar.MONTH) + 1;
  }

  /**
   * Returns the day.
   *
   * @return the day (1 to 31).
   */
  public int getDay() {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Returns the wrapped date instance.
   *
   * @return the wrapped date instance.
   */
  public Date toDate() {
    return calendar.getTime();
  }

  /**
   * Prepares and returns the string representation of this date instance
   * using the default locale's medium date format.
   *
   * @return the string representation of this date instance.
   */
  @Override
  public String toString() {
    return format(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
  }

  /**
   * Prepares and returns the string representation of this date instance
   * using the specified date format.
   *
   * @param df the date format to use in the format operation.
   * @return the string representation of this date instance.
   */
  public String format(DateFormat df) {
    return df.format(calendar.getTime());
  }

  /**
   * Prepares and returns the string representation of this date instance
   * using the specified date pattern and locale.
   *
   * @param pattern the date pattern to use in the format operation.
   * @param locale  the locale to use in the format operation.
   * @return the string representation of this date instance.
   */
  public String formatPattern(String pattern, Locale locale) {
    // Formats in the default time zone, the same zone used when parsing.
    return format(createFormat(pattern, TimeZone.getDefault(), locale));
  }
}
