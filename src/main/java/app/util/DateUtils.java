package app.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts the server's ISO 8601 timestamps (e.g. "2016-03-01T10:15:30.000Z") to and from joda
 * DateTime, and formats them for display.
 */
public class DateUtils {

    /**
     * Returns null for null; otherwise ISO 8601 in UTC with milliseconds.
     */
    public static String format(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return ISODateTimeFormat.dateTime().print(dateTime.withZone(DateTimeZone.UTC));
    }

    /**
     * Returns null for a missing value (null, "" or the JSON text "null") or text that is not ISO
     * 8601.
     */
    public static DateTime parse(String text) {
        if (text == null || text.isEmpty() || text.equals("null")) {
            return null;
        }
        try {
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Local time, e.g. "01 Mar 2016 10:15".
     */
    public static String formatReadable(DateTime dateTime) {
        return DateTimeFormat.forPattern("dd MMM yyyy HH:mm").print(dateTime.withZone(DateTimeZone.getDefault()));
    }
}
