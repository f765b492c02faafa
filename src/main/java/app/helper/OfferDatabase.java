/*
 * Wraps a SQLite database holding a tbl_offer table. open must run first: it creates the helper,
 * which creates or upgrades the schema, and stores the writable database that insert, query,
 * update and delete then use. close releases the helper. Column lists come from tableColumns,
 * chosen by a table index the caller passes.
 */
package app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.Logger;

public class OfferDatabase {

    /**
     * Row 1 matches the tbl_offer columns created below; in rows 0 and 1, entry 0 is the sr_no key
     * that insert never fills.
     */
    public static final String[][] tableColumns = {{"sr_no", "t_id", "coins", "type", "app_install_type", "package_name", "status"},
            {"sr_no", "offer_id", "use_date", "expiry_days", "url", "video_file_name", "image_file_name", "event_uri"},
            {"_i"}
    };
    public DatabaseHelper openHelper;
    public SQLiteDatabase database;
    public Context context;

    public OfferDatabase(Context context) {
        this.context = context;
    }

    /**
     * Pairs columns[i] with values[i], and unequal lengths throw before the database is touched.
     * Returns the number of rows changed.
     */
    public int update(String table, String[] columns, String[] values, String whereClause, String[] whereArgs) throws Exception {
        ContentValues contentValues = new ContentValues();
        if (columns.length == values.length) {
            for (int i = 0; i < values.length; i++) {
                contentValues.put(columns[i], values[i]);
            }
            return this.database.update(table, contentValues, whereClause, whereArgs);
        }
        throw new Exception("columns array length not equal to value array length");
    }

    /**
     * values[i] goes to column i + 1, so with tableIndex 1 the values {"o1", "d"} set offer_id to
     * o1 and use_date to d. More values than the row has columns throws
     * ArrayIndexOutOfBoundsException. Returns the new row id, or -1 if the insert fails.
     */
    public synchronized long insert(String table, int tableIndex, String[] values) {
        ContentValues contentValues;
        contentValues = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            // Column 0 is the auto-increment sr_no.
            int column = i + 1;
            contentValues.put(tableColumns[tableIndex][column], values[i]);
        }
        return this.database.insert(table, null, contentValues);
    }

    /**
     * Any failure, including a bad selection, yields null instead of an exception; the selection
     * takes no bound arguments.
     */
    public synchronized Cursor query(String table, int tableIndex, String selection, String orderBy) {
        try {
            return this.database.query(table, tableColumns[tableIndex], selection, null, null, null, orderBy);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike query, this binds args for ? placeholders and lets SQLException propagate.
     */
    public synchronized Cursor queryWithArgs(String table, int tableIndex, String selection, String[] args, String groupBy, String having, String orderBy) throws SQLException {
        return this.database.query(table, tableColumns[tableIndex], selection, args, groupBy, having, orderBy);
    }

    public void close() {
        this.openHelper.close();
    }

    /**
     * True only if at least one row was removed.
     */
    public synchronized boolean delete(String table, String whereClause, String[] whereArgs) {
        return this.database.delete(table, whereClause, whereArgs) > 0;
    }

    public synchronized OfferDatabase open() throws SQLException {
        this.openHelper = new DatabaseHelper(this.context);
        this.database = this.openHelper.getWritableDatabase();
        return this;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Raising the version number from 5 makes onUpgrade run on existing installs.
            super(context, "tellalin_sdk", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
        }

        /**
         * Every upgrade drops the listed tables and recreates only tbl_offer, so stored offers are
         * lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.warning("DataBase : Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS tbl_transaction");
            database.execSQL("DROP TABLE IF EXISTS tbl_offer");
            database.execSQL("DROP TABLE IF EXISTS tbl_notification");
            database.execSQL("DROP TABLE IF EXISTS tbl_category");
            database.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
        }
    }
}
