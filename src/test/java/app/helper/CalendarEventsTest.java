/*
 * Checks CalendarEvents.addCalendarEvent on both of its paths, chosen by the WRITE_CALENDAR
 * permission. With the permission, the event is inserted through a content provider registered
 * under the calendar authority, and a toast confirms it. Without it, an insert screen is started
 * with the event as extras. An unreadable start time makes the call throw ParseException.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import calendar.CalendarEvent;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stands in for the calendar provider and keeps what was inserted. */
    public static class RecordingProvider extends ContentProvider {
        static Uri uri;
        static ContentValues values;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns the insert URI with id 1 appended, so the insert looks successful to the caller.
         */
        @Override public Uri insert(Uri u, ContentValues v) { uri = u; values = v; return ContentUris.withAppendedId(u, 1); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The row carries one value, so this cursor only works for a one-column projection.
            // That 3 is what the test later expects as CALENDAR_ID.
            MatrixCursor calendars = new MatrixCursor(p);
            calendars.addRow(new Object[]{3L});
            return calendars;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Frequency and count are given as text and combined into an RRULE by the code under test. The
     * start time varies per test while the end time is fixed.
     */
    private static CalendarEvent event(String start) {
        CalendarEvent e = new CalendarEvent();
        e.setTitle("Launch");
        e.setDescription("Game launch");
        e.setFrequency("DAILY");
        e.setFrequencyCount("5");
        e.setStartTime(start);
        e.setEndTime("2024-05-01 12:45");
        return e;
    }

    private static long millis(int hour, int minute) {
        // clear() zeroes seconds and milliseconds, and the fields are read in the default time
        // zone, so 10:30 here matches a start text parsed as local time.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, 1, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void withPermissionInsertsIntoCalendarProviderAndToasts() throws Throwable {
        shadowOf(app).grantPermissions("android.permission.WRITE_CALENDAR");
        Robolectric.setupContentProvider(RecordingProvider.class, CalendarContract.AUTHORITY);

        CalendarEvents.addCalendarEvent(app, event("2024-05-01 10:30"));

        ContentValues v = RecordingProvider.values;
        assertEquals(CalendarContract.Events.CONTENT_URI, RecordingProvider.uri);
        // DAILY and 5 combine as FREQ=DAILY;COUNT=5.
        assertEquals("FREQ=DAILY;COUNT=5", v.getAsString(CalendarContract.Events.RRULE));
        assertEquals("Launch", v.getAsString(CalendarContract.Events.TITLE));
        assertEquals(millis(10, 30), (long) v.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(millis(12, 45), (long) v.getAsLong(CalendarContract.Events.DTEND));
        assertEquals(3, (long) v.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(TimeZone.getDefault().getID(), v.getAsString(CalendarContract.Events.EVENT_TIMEZONE));
        assertEquals("Event Has Been Successfully Added In Calendar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionStartsCalendarInsertScreen() throws Throwable {
        // No permission is granted here, so the intent path is taken.
        CalendarEvents.addCalendarEvent(app, event("2024-05-01 10:30"));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("FREQ=DAILY;COUNT=5", intent.getStringExtra(CalendarContract.Events.RRULE));
        assertEquals(millis(10, 30), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // Only the NEW_TASK bit is checked, since other flags may also be set; the call starts
        // from an application context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void unparsableStartTimeThrows() {
        shadowOf(app).grantPermissions("android.permission.WRITE_CALENDAR");
        assertThrows(ParseException.class, () -> CalendarEvents.addCalendarEvent(app, event("tomorrow")));
    }
}
