/*
 * Adds a calendar event built from a CalendarEvent. When the app holds WRITE_CALENDAR,
 * addCalendarEvent writes the event straight into the calendar provider on a writable calendar and
 * shows a toast. Otherwise it hands off to openCalendarIntent, which opens the calendar app's
 * insert screen prefilled with the same fields for the user to save. Both paths parse the start
 * and end text the same way and build the same recurrence rule.
 */
package app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import calendar.CalendarEvent;

public class CalendarEvents {

    /**
     * Throws on unparseable times, when no writable calendar exists, and when the provider returns
     * no row, so callers must catch Throwable. The toast appears only after a successful insert.
     */
    public static void addCalendarEvent(Context context, CalendarEvent event) throws Throwable {

        if (DeviceInfo.hasPermission(context, "android.permission.WRITE_CALENDAR")) {

            ContentValues cv;
            cv = new ContentValues();

            // Hours use the 24-hour HH field, read in the device default zone. Text not matching
            // the pattern throws ParseException out of this method.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            Date startDate, endDate;
            startDate = formatter.parse(event.getStartTime());
            endDate = formatter.parse(event.getEndTime());

            if (startDate != null)
                cv.put(CalendarContract.Events.DTSTART, startDate.getTime());

            if (endDate != null)
                cv.put(CalendarContract.Events.DTEND, endDate.getTime());

            // getTimeZone must be non-null here; the intent path below records the device default
            // zone instead.
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, event.getTimeZone().getID());
            cv.put(CalendarContract.Events.TITLE, event.getTitle());
            cv.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
            // Events go to a calendar that the user may write to, the primary one first.
            long calendarId = -1;
            // The filter is an access level of at least contributor, and sorting IS_PRIMARY
            // descending brings a writable primary calendar to the front so moveToFirst takes it;
            // an empty cursor leaves calendarId at -1.
            Cursor calendars = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?", new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                    CalendarContract.Calendars.IS_PRIMARY + " DESC");
            if (calendars != null) {
                if (calendars.moveToFirst())
                    calendarId = calendars.getLong(0);
                calendars.close();
            }
            if (calendarId < 0)
                throw new Exception("No calendar that the event can be added to");
            cv.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            cv.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());

            // Frequency "DAILY" with count "5" gives "FREQ=DAILY;COUNT=5"; with no count, "FREQ=DAILY".
            if (StringUtils.isNotEmpty(event.getFrequency()))
                cv.put(CalendarContract.Events.RRULE, "FREQ=" + event.getFrequency() + (StringUtils.isNotEmpty(event.getFrequencyCount()) ? ";COUNT=" + event.getFrequencyCount() : ""));

            // insert returns null when the provider rejects the row; turning that into an
            // exception keeps the success toast from showing.
            if (context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv) == null)
                throw new Exception("The calendar provider did not add the event");
            ToastUtils.show(context, "Event Has Been Successfully Added In Calendar.");

        } else {
            openCalendarIntent(context, event);
        }

    }

    /**
     * Needs no calendar permission, because the calendar app performs the insert after the user
     * confirms. Times parse as in addCalendarEvent, and unparseable text throws before any intent
     * is built.
     */
    public static void openCalendarIntent(Context context, CalendarEvent event) throws Throwable {

        TimeZone timeZone = TimeZone.getDefault();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date startDate, endDate;
        startDate = formatter.parse(event.getStartTime());
        endDate = formatter.parse(event.getEndTime());

        Intent calIntent = new Intent(Intent.ACTION_INSERT);

        calIntent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
        calIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());

        if (startDate != null)
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());

        if (endDate != null)
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());

        calIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

        if (StringUtils.isNotEmpty(event.getFrequency()))
            calIntent.putExtra(CalendarContract.Events.RRULE, "FREQ=" + event.getFrequency() + (StringUtils.isNotEmpty(event.getFrequencyCount()) ? ";COUNT=" + event.getFrequencyCount() : ""));

        // ACTION_INSERT with data set to the Events URI is what calendar apps match to show their
        // new-event editor.
        calIntent.setData(CalendarContract.Events.CONTENT_URI);
        StringUtils.startActivity(context, calIntent);

    }

}
