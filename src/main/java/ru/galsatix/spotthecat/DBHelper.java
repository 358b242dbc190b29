/*
 * Creates the SQLite progress table the first time the database file is opened and seeds one row
 * for each of mCount levels, keyed from 1. The first five rows start open and none start complete.
 * Seeding happens only when the file is new, so a later helper with a different count leaves
 * existing rows as they are, and the empty upgrade step keeps version 1 data.
 */
package ru.galsatix.spotthecat;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Progress database: one row a level, ids from 1.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "levels";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_OPEN = "open";
    public static final String COLUMN_COMPLETE = "complete";

    private static final String DB_NAME = "progress.db";
    private static final int DB_VERSION = 1;
    /**
     * Number of rows that onCreate inserts; it is read only when the table is first created.
     */
    private final int mCount;

    public DBHelper(Context context, int count) {
        super(context, DB_NAME, null, DB_VERSION);
        mCount = count;
    }

    /**
     * Makes the table with the first five levels open and none complete.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (" + COLUMN_ID + " integer primary key, "
                + COLUMN_OPEN + " integer, " + COLUMN_COMPLETE + " integer);");
        // One ContentValues is reused for every row; each pass overwrites all three keys before
        // the insert, so nothing carries over from the previous row.
        ContentValues cv = new ContentValues();
        for (int i = 1; i <= mCount; i++) {
            cv.put(COLUMN_ID, i);
            // Booleans are stored as 1 or 0; with 8 levels, ids 1 to 5 get open 1 and ids 6 to 8
            // get open 0.
            cv.put(COLUMN_OPEN, i <= 5);
            cv.put(COLUMN_COMPLETE, false);
            db.insert(TABLE_NAME, null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
