/*
 * Callback receiving the picked Calendar and whether Now was pressed.
 */
package app.datetime;

import java.util.Calendar;

public interface DateTimeListener {
    void onDateTimeSet(final boolean now, final Calendar calendar);
}
