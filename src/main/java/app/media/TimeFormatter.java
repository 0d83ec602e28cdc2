package app.media;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns lengths in milliseconds or seconds into the "mm:ss" labels of the players and range bars,
 * and formats calendar dates.
 */
public class TimeFormatter {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * A length as "mm:ss". Minutes are not wrapped at 60, so 75 minutes gives "75:00", which is
     * the value the minute pickers read back. Negative lengths count as 0.
     */
    public static String formatDurationMillis(long millis) {
        long total = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /**
     * A length as "mm:ss.SSS", e.g. 65230 gives "01:05.230". The range screens parse this text
     * back with ":" and "." as separators, so the shape must stay the same.
     */
    public static String formatWithMillis(long millis) {
        long value = Math.max(0, millis);
        long total = value / 1000;
        return String.format(Locale.US, "%02d:%02d.%03d", total / 60, total % 60, value % 1000);
    }

    /**
     * A length in whole seconds as "mm:ss", for the ruler labels: 135 gives "02:15".
     */
    public static String formatMinutesSeconds(int seconds) {
        return formatDurationMillis(seconds * 1000L);
    }

    /**
     * A point in time in the default time zone. A null date gives "".
     */
    public static String formatDate(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Whole days from start to end, rounded down; negative when end is before start. A null date
     * gives 0.
     */
    public static long daysBetween(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        return (end.getTime() - start.getTime()) / DAY_MILLIS;
    }
}
