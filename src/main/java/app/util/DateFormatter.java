/*
 * Turns timestamps and delimited date strings into localized display text, using DateUtils flags
 * with the app context and the day checks inherited from DateTimeUtils. formatDateTimeFlags is the
 * common formatter the others feed into. The relative variants first try today, tomorrow and
 * yesterday labels from string resources, then fall back to a plain date that hides the year when
 * the date is in the current year.
 */
package app.util;

import android.text.format.DateUtils;

import com.pelnerio.facepro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.notification.AppContext;
import org.norlevan.ngn.utils.DateTimeUtils;

public abstract class DateFormatter extends DateTimeUtils {

    public static String formatSmartDateMillis(long millis) {
        return formatSmartDate(new Date(millis));
    }

    /**
     * String.split treats delimiter as a regular expression, so a delimiter such as "." must be
     * escaped by the caller. Fewer than three parts or a non-numeric part throws, and the year is
     * always shown in the result.
     */
    public static String parseDateToText(String input, String delimiter, boolean yearFirst) {
        int month, day, year;
        {
            String[] parts;
            if (input != null) {
                parts = input.split(delimiter);
                // yyyy#M#d
                // d#M#yyyy
                if (!yearFirst) {
                    year = Integer.parseInt(parts[2]);
                    month = Integer.parseInt(parts[1]);
                    day = Integer.parseInt(parts[0]);
                } else {
                    year = Integer.parseInt(parts[0]);
                    month = Integer.parseInt(parts[1]);
                    day = Integer.parseInt(parts[2]);
                }
            } else {
                month = 0;
                day = 0;
                year = 0;
            }
        }
        // getInstance starts from the current moment, so only year, month and day are replaced and
        // the time of day stays as now; null input leaves all three at 0, which the lenient
        // Calendar normalizes into some date instead of rejecting.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Input months count from 1 but Calendar.MONTH counts from 0, so a month part of 1 becomes
        // 0.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return formatDate(cal.getTimeInMillis(), false);
    }

    public static String formatSmartDate(Date date) {
        String result = formatRelativeDay(date.getTime());
        if (result == null) {
            result = formatDate(date.getTime(), DateTimeUtils.isThisYear(date.getTime()));
        }
        return result;
    }

    public static String formatDate(long millis, boolean hideYear) {
        return formatDateTimeFlags(millis, hideYear, false, false);
    }

    /**
     * 根据参数，格式化时间日期
     */
    public static String formatDateTimeFlags(long millis, boolean hideYear, boolean showTime, boolean use24Hour) {
        // use24Hour only takes effect together with showTime; with showTime false it is ignored.
        int flags = hideYear ? (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR)
                : (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        if (showTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            if (use24Hour) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
        }
        return DateUtils.formatDateTime(AppContext.getContext(), millis, flags);
    }

    /**
     * Adds seconds by locating the 24-hour hours-and-minutes text inside the formatted string and
     * swapping it for HH:mm:ss; if the base string holds no such text, for example with showTime
     * false or a 12-hour layout, it comes back unchanged.
     */
    public static String formatDateWithSeconds(long millis, boolean hideYear, boolean showTime, boolean withMonth, boolean use24Hour) {
        String format = formatDateTimeFlags(millis, hideYear, showTime, use24Hour);
        // apply seconds for time
        String formatTime = DateUtils.formatDateTime(AppContext.getContext(), millis,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
        SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm:ss");
        String formatSeconds = formatter1.format(new Date(millis));

        StringBuilder builder = new StringBuilder(format);
        // Only the first match is replaced.
        int start = builder.indexOf(formatTime);
        if (start >= 0) {
            builder.replace(start, start + formatTime.length(), formatSeconds);
        }
        return builder.toString();
    }

    private static String formatRelativeDay(long millis) {
        if (DateTimeUtils.isToday(millis)) {
            return getTodayLabel();
        } else if (DateTimeUtils.isTomorrow(millis)) {
            return getTomorrowLabel();
        } else if (DateTimeUtils.isYesterday(millis)) {
            return getYesterdayLabel();
        }
        return null;
    }

    public static String formatRelativeDateMillis(long millis) {
        return formatRelativeDateTime(new Date(millis), false);
    }

    /**
     * Today gives only the clock text unless withTodayLabel is set; tomorrow and yesterday are
     * prefixed with their labels; anything else falls through to date plus 24-hour time, with the
     * year hidden within the current year.
     */
    public static String formatRelativeDateTime(Date date, boolean withTodayLabel) {
        String time = formatClock(date, true);
        if (DateTimeUtils.isToday(date.getTime())) {
            if (withTodayLabel) {
                return getTodayLabel() + " " + time;
            } else {
                return time;
            }
        } else if (DateTimeUtils.isTomorrow(date.getTime())) {
            return String.format("%s %s", getTomorrowLabel(), time);
        } else if (DateTimeUtils.isYesterday(date.getTime())) {
            return String.format("%s %s", getYesterdayLabel(), time);
        }
        return formatDateTimeFlags(date.getTime(), DateTimeUtils.isThisYear(date.getTime()), true, true);
    }

    public static String getYesterdayLabel() {
        return AppContext.getContext().getResources().getString(R.string.day_yesterday);
    }

    public static String getTomorrowLabel() {
        return AppContext.getContext().getResources().getString(R.string.day_tomorrow);
    }

    public static String getTodayLabel() {
        return AppContext.getContext().getResources().getString(R.string.day_today);
    }

    public static String formatDayLabelMillis(long millis) {
        return formatDayLabel(new Date(millis));
    }

    /**
     * Unlike formatSmartDate, today shows the clock time instead of the today label.
     */
    public static String formatDayLabel(Date date) {
        String result;
        if (DateTimeUtils.isToday(date.getTime())) {   // today
            result = formatClock(date, true);
        } else if (DateTimeUtils.isTomorrow(date.getTime())) {   // tomorrow
            result = getTomorrowLabel();
        } else if (DateTimeUtils.isYesterday(date.getTime())) {
            result = getYesterdayLabel();
        } else {
            result = formatDate(date.getTime(), DateTimeUtils.isThisYear(date.getTime()));
        }
        return result;
    }
}
