package AlmeVio;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time (UTC) that GetDeleted moves and compares to bound the window of a getDeleted call.
 */
public class DateFormatter implements Comparable<DateFormatter> {
    private long millis;

    private DateFormatter(long millis) {
        this.millis = millis;
    }

    public static DateFormatter now() {
        return new DateFormatter(System.currentTimeMillis());
    }

    /**
     * Reads a date or date-time such as 2024-05-01, 2024-05-01 10:00:00 or 2024-05-01T10:00:00Z;
     * one without a zone is taken as UTC.
     */
    public static DateFormatter parse(String text) throws ApiException {
        String value = text.trim().replace(' ', 'T').replaceAll("(UTC|GMT)$", "Z").replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        try {
            if (value.length() <= 10) {
                return new DateFormatter(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            }
            if (value.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")) {
                return new DateFormatter(OffsetDateTime.parse(value).toInstant().toEpochMilli());
            }
            return new DateFormatter(LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli());
        } catch (RuntimeException e) {
            throw new ApiException("DateFormat", "The value [" + text + "] is not a valid date or date-time.");
        }
    }

    public void addDays(int days) {
        millis += days * 86400000L;
    }

    public void addSeconds(long seconds) {
        millis += seconds * 1000L;
    }

    /**
     * The time in seconds since 1970-01-01 UTC.
     */
    public long getTime() {
        return millis / 1000L;
    }

    public int compareTo(DateFormatter other) {
        return Long.compare(millis, other.millis);
    }

    /**
     * The time written in UTC after a SimpleDateFormat pattern.
     */
    public String format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
