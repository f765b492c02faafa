/*
 * Exercises the offer database wrapper under Robolectric. One test runs a single row through
 * insert, both query forms, update and delete on one open handle, then checks that close shuts the
 * underlying SQLite database. The other seeds a version 4 database with a plain SQLiteOpenHelper
 * and checks that opening the wrapper moves it to version 5, with an empty offer table and no
 * transaction table.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void insertsQueriesUpdatesAndDeletesOffers() throws Exception {
        OfferDatabase db = new OfferDatabase(context).open();
        // Values are given positionally for the columns after sr_no. A fresh table's first
        // autoincrement row is 1, which is the id returned.
        long id = db.insert("tbl_offer", 1, new String[]{"o1", "2024-01-01", "7", "http://a", "v.mp4", "i.png", "content://e/1"});
        assertEquals(1, id);

        Cursor c = db.query("tbl_offer", 1, "offer_id = 'o1'", "sr_no");
        assertTrue(c.moveToFirst());
        assertEquals("v.mp4", c.getString(c.getColumnIndexOrThrow("video_file_name")));
        // Index 7 is read by position: sr_no is 0 and the seven values fill 1 to 7 in order, so
        // the last value lands here.
        assertEquals("content://e/1", c.getString(7));
        c.close();
        // A query on a table that does not exist returns null rather than throwing, so callers
        // must check for null.
        assertNull(db.query("tbl_missing", 1, null, null));

        // Columns and values are parallel arrays, and the return value is the count of rows
        // changed.
        assertEquals(1, db.update("tbl_offer", new String[]{"expiry_days"}, new String[]{"3"}, "offer_id = ?", new String[]{"o1"}));
        // Two column names with only one value throws, so both arrays must have the same length.
        assertThrows(Exception.class, () -> db.update("tbl_offer", new String[]{"url", "expiry_days"}, new String[]{"x"}, null, null));
        c = db.queryWithArgs("tbl_offer", 1, "offer_id = ?", new String[]{"o1"}, null, null, null);
        assertTrue(c.moveToFirst());
        // Index 3 holds the updated expiry_days. Index 4 shows that a column left out of the
        // update keeps its value.
        assertEquals("3", c.getString(3));
        assertEquals("http://a", c.getString(4));
        c.close();

        assertTrue(db.delete("tbl_offer", "offer_id = ?", new String[]{"o1"}));
        // delete reports whether any row matched, so deleting the same offer a second time gives
        // false.
        assertFalse(db.delete("tbl_offer", "offer_id = ?", new String[]{"o1"}));
        db.close();
        assertFalse(db.database.isOpen());
    }

    @Test
    public void upgradeFromOlderVersionDropsOldTablesAndRecreatesOffers() {
        // Version 4 stands for an older install. Its onUpgrade is never reached because the file
        // is created here at that version.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "tellalin_sdk", null, 4) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text)");
                db.execSQL("create table tbl_transaction (sr_no integer primary key autoincrement, t_id text)");
                // The seeded row lets the count below show that the upgrade throws the data away
                // instead of keeping it.
                db.execSQL("insert into tbl_offer (offer_id) values ('old')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase runs onCreate. Closing releases the file before the wrapper opens it
        // at version 5.
        old.getWritableDatabase();
        old.close();

        OfferDatabase db = new OfferDatabase(context).open();
        assertEquals(5, db.database.getVersion());
        Cursor c = db.queryWithArgs("tbl_offer", 1, null, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // sqlite_master lists schema objects, so zero rows means the table was dropped.
        c = db.database.rawQuery("select name from sqlite_master where name = ?", new String[]{"tbl_transaction"});
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }
}
