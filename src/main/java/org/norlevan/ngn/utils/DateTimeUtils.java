/*
 * Static helpers that turn times and durations into display text and that classify timestamps
 * against the current date. Every duration formatter leads to one routine that pads each field to
 * two digits and shows hours only when needed. Clock text comes from a new SimpleDateFormat on
 * each call. The day and year checks read calendar fields from Calendar.getInstance(), so results
 * follow the device's default time zone. The methods at the end forward to these helpers or
 * combine them.
 */
package org.norlevan.ngn.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class DateTimeUtils {

	public static long minutesUntil(final Date postedDate) {
		final Date currentDate = Calendar.getInstance().getTime();
		final long postedDateTime = postedDate.getTime();
		final long currentDateTime = currentDate.getTime();
		// Positive when postedDate lies ahead of now; toMinutes truncates toward zero, so 90
		// seconds ahead gives 1 and 90 seconds ago gives -1.
		final long differenceInMillis = postedDateTime - currentDateTime;			
		return TimeUnit.MILLISECONDS.toMinutes(differenceInMillis);
	}
	
	public static String formatDuration(final long durationSec) {
	    return formatDuration(durationSec,false);
	}
	
	public static String formatDuration(final long durationSec,boolean forceHours) {
		// Example: 3725 s gives hours 1, minutes (3725 % 3600) / 60 = 2 and seconds 5, so the text
		// is 01:02:05. 125 s without forceHours gives 02:05.
		long hours = durationSec / 3600;
	    long minutes = (durationSec % 3600) / 60;
	    long seconds = durationSec % 60;
	    String durationText = hours > 0 || forceHours ? padTwo(hours) + ":" : "";
	    durationText = new StringBuffer().append(durationText).append(padTwo(minutes)).append(":").append(padTwo(seconds)).toString();
	    return durationText;
	}

    private static String padTwo(final long time) {
        // Only single digits get a leading zero; 100 hours stays "100".
        return time < 10 ? "0" + time : "" + time;
    }
	
    /**
     * Formats a duration in milliseconds as [hh:]mm:ss, rounded to the nearest second.
     */
    public static String formatMillis(final long timeInMillis){
        // Adding 500 before dividing rounds to the nearest second, so 1499 ms gives 1 and 1500 ms
        // gives 2.
        final long second=(long)( (timeInMillis+500)/1000f);
        String result=formatDuration(second);
        return result;
    }


    public static String formatTime(final long time, final boolean is24HourFormat) {
        return DateTimeUtils.formatClock(new Date(time), is24HourFormat);
    }


    public static String formatClock(final Date date, final boolean is24HourFormat) {
        SimpleDateFormat localSimpleDateFormat;
        // HH counts 00 to 23; hh counts 01 to 12 and is followed by the AM/PM marker of the
        // default locale.
        if (is24HourFormat) {
            localSimpleDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            localSimpleDateFormat = new SimpleDateFormat("hh:mm a");
        }
        return localSimpleDateFormat.format(date);
    }
    
    public static  boolean isSameDay(final Date date1,final Date date2){
    	// Compares day of month, month and year through the Date getters, which read the default
    	// time zone, so the time of day does not matter.
    	boolean result= date1.getDate()==date2.getDate() 
                && date1.getMonth()==date2.getMonth()
                && date1.getYear()==date2.getYear();
    	return result;
    }
    
    public static boolean isSameYear(final long timeMillis){
    	Calendar calendar1=Calendar.getInstance();
    	int year1=calendar1.get(Calendar.YEAR);
    	
    	Calendar calendar2=Calendar.getInstance();
    	calendar2.setTimeInMillis(timeMillis);
    	int year2=calendar2.get(Calendar.YEAR);
    	
    	boolean result=year1==year2;
    	return result;
    }
    
    public static boolean isToday(final long timeMillis){
    	return DateUtils.isToday(timeMillis);
    }

    public static boolean isTomorrow(final long timeMillis){
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.YEAR) == year &&
                calendar.get(Calendar.MONTH) == month &&
                calendar.get(Calendar.DAY_OF_MONTH) - day == 1;
    }

    public static boolean isYesterday(final long timeMillis){
        Calendar now = Calendar.getInstance();
        // add rolls back across month and year boundaries, so on the first day of a month the
        // expected day is the last day of the previous month.
        now.add(Calendar.DAY_OF_MONTH, -1);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return  calendar.get(Calendar.YEAR) == year &&
                calendar.get(Calendar.MONTH) == month &&
                calendar.get(Calendar.DAY_OF_MONTH) == day;
    }

    // ---- The names the lists and screens use for the helpers above.

    public static boolean isThisYear(final long timeMillis) {
        return isSameYear(timeMillis);
    }

    /** Today or yesterday. */
    public static boolean isRecent(final long timeMillis) {
        return isToday(timeMillis) || isYesterday(timeMillis);
    }

    public static String getTimeString(final Date date, final boolean is24HourFormat) {
        return formatClock(date, is24HourFormat);
    }

    public static String formatDateTime(final Date date, final boolean is24HourFormat) {
        return formatClock(date, is24HourFormat);
    }

    /**
     * Yields only the clock text, hh:mm a or HH:mm, with no date part.
     */
    public static String formatDate(final long timeMillis, final boolean is24HourFormat) {
        return formatTime(timeMillis, is24HourFormat);
    }

    public static String formatSeconds(final long durationSec) {
        return formatDuration(durationSec);
    }
}
