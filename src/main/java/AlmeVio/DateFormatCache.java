package AlmeVio;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The date formats that read values before, the one that read the latest value first; with the
 * default patterns and each locale's own formats to try when none of them reads a value.
 */
class DateFormatCache {
  private CacheEntry head;

  /** One cached format and the one cached before it. */
  static class CacheEntry {
    DateFormat format;
    CacheEntry next;
  }

  /** The cached format of that SimpleDateFormat pattern, or null. */
  public synchronized DateFormat get(String pattern) {
    for (CacheEntry e = head; e != null; e = e.next) {
      if (e.format instanceof SimpleDateFormat && ((SimpleDateFormat) e.format).toPattern().equals(pattern)) {
        return e.format;
      }
    }
    return null;
  }

  public synchronized CacheEntry getHead() {
    return head;
  }

  /** Puts the format first; a copy of it, as the caller may change the one it has. */
  public synchronized void cacheFormat(DateFormat format) {
    CacheEntry prev = null;
    for (CacheEntry e = head; e != null; prev = e, e = e.next) {
      if (e.format.equals(format)) {
        if (prev != null) {
          prev.next = e.next;
          e.next = head;
          head = e;
        }
        return;
      }
    }
    CacheEntry entry = new CacheEntry();
    entry.format = (DateFormat) format.clone();
    entry.next = head;
    head = entry;
  }

  /** The patterns tried last, those DateValue2 reads. */
  public String[] getPatterns() {
    return DateValue2.FORMATS;
  }

  /** The locale's date-and-time and date formats, long to short, read strictly. */
  public ArrayList getLocaleFormats(Locale locale) {
    ArrayList formats = new ArrayList();
    int[] styles = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };
    for (int style : styles) {
      formats.add(DateFormat.getDateTimeInstance(style, style, locale));
      formats.add(DateFormat.getDateInstance(style, locale));
    }
    for (Object f : formats) {
      ((DateFormat) f).setLenient(false);
    }
    return formats;
  }
}
