package util;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers for the model's date arithmetic, in the device's default time zone.
 */
public final class EventTracker {

    private EventTracker() {
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
