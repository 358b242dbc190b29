/*
 * Loads the level list from resources and keeps each level's open and complete flags in step with
 * an SQLite table whose row ids are the 1-based level numbers. The constructor reads every level's
 * picture and target rectangle, then restores the flags from the table and opens more levels if
 * fewer than five are playable. The play-order methods (complete, getFirstNotComplete and the next
 * or previous searches) read and change the same in-memory array. Each flag change is written back
 * by a background task that updates one row. An optional adapter is notified after a level is
 * completed so list views can redraw.
 */
package ru.galsatix.spotthecat;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

public class Levels {

    private Context mContext;
    private LevelBd[] mLevels;
    private DBHelper mDbHelper;

    /**
     * In-memory record for one level; the array index is the level number, which is one less than
     * its table row id.
     */
    class LevelBd {
        public int picId;
        public RectF targetZone;
        public boolean isComplete;
        public boolean isOpen;
    }

    public Levels(Resources res, Context context) {
        mContext = context;
        // Each entry of cat_coordinates is itself an array resource holding left, top, right and
        // bottom in that order; missing values read as 0.
        TypedArray cat_coordinates = res.obtainTypedArray(R.array.cat_coordinates);
        int count = cat_coordinates.length();
        mLevels = new LevelBd[count];
        TypedArray cat_img = res.obtainTypedArray(R.array.cat_img);

        for (int i = 0; i < count; ++i) {
            mLevels[i] = new LevelBd();
            TypedArray lvl = res.obtainTypedArray(cat_coordinates.getResourceId(i, 0));
            mLevels[i].targetZone = new RectF(
                    lvl.getFloat(0, 0),
                    lvl.getFloat(1, 0),
                    lvl.getFloat(2, 0),
                    lvl.getFloat(3, 0));
            // A level without a matching cat_img entry falls back to the cat_001 drawable.
            mLevels[i].picId = cat_img.getResourceId(i, R.drawable.cat_001);
            lvl.recycle();
        }
        cat_coordinates.recycle();
        cat_img.recycle();

        // The helper gets the level count from the resources, so it is built only after the arrays
        // have been counted.
        mDbHelper = new DBHelper(context, count);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // формируем столбцы выборки
        String[] columns = {
                mDbHelper.COLUMN_ID,
                mDbHelper.COLUMN_OPEN,
                mDbHelper.COLUMN_COMPLETE
        };
        Cursor c = db.query(true, mDbHelper.TABLE_NAME, columns,
                null, null, null, null, null, null);
        // opened counts levels that are open but not finished; lastOpened holds the highest such
        // index, or 0 if there is none.
        int opened = 0;
        int lastOpened = 0;
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false        
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            int idColIndex = c.getColumnIndex(mDbHelper.COLUMN_ID);
            int openColIndex = c.getColumnIndex(mDbHelper.COLUMN_OPEN);
            int completeColIndex = c.getColumnIndex(mDbHelper.COLUMN_COMPLETE);

            do {
                // получаем значения по номерам столбцов
                int currentId = c.getInt(idColIndex);
                // Rows with ids above the resource count are skipped, so a table with more rows
                // than levels does not index past the array.
                if (currentId <= count) {
                    mLevels[currentId - 1].isOpen = (c.getInt(openColIndex) > 0);
                    mLevels[currentId - 1].isComplete = (c.getInt(completeColIndex) > 0);
                    if (mLevels[currentId - 1].isOpen && !mLevels[currentId - 1].isComplete) {
                        opened++;
                        lastOpened = currentId - 1;
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // Tops up playable levels only when fewer than five are open and unfinished and the last
        // one found is not the final level.
        if (opened < 5 && lastOpened < getCount() - 1)
            updateLevelsData(opened, lastOpened);
    }

    void updateLevelsData(int opened, int lastOpened) {
        // Calls openNext once per missing slot, each time starting one index further on. Example:
        // opened 3 and lastOpened 7 gives openNext(7) then openNext(8), and each call opens the
        // first closed level after that index.
        for (int i = opened, j = lastOpened; i < 5; i++, j++) {
            openNext(j);
        }
    }

    public int getImgId(int number) {
        return mLevels[number].picId;
    }

    public RectF getTargetZone(int number) {
        return mLevels[number].targetZone;
    }

    public int getCount() {
        return mLevels.length;
    }

    /**
     * Works on a copy of the stored rectangle, so scaling it below never changes the level's saved
     * zone.
     */
    public Level getLevel(int number) {
        RectF targetZone = new RectF(getTargetZone(number));
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), getImgId(number));
        } catch (OutOfMemoryError ex) {
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the image bounds first so the width is known before allocating the
            // smaller bitmap.
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), getImgId(number), options);
            // Example: a 1000 px wide image gets target density 704, so it decodes at about 70%
            // size, and a zone edge at 142 becomes 100.
            final float PRELOAD_COF = 1.42f;
            int imageWidth = options.outWidth;
            // The decoder scales by inTargetDensity / inDensity, here 1 / PRELOAD_COF.
            options.inDensity = imageWidth;
            options.inTargetDensity = (int) (imageWidth / PRELOAD_COF);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), getImgId(number), options);
            // Only this level's copy is reduced; the stored zone keeps the full-size values.
            targetZone.left /= PRELOAD_COF;
            targetZone.top /= PRELOAD_COF;
            targetZone.right /= PRELOAD_COF;
            targetZone.bottom /= PRELOAD_COF;
        }
        return new Level(bitmap, targetZone);
    }

    /**
     * Indexes past the end report false instead of throwing.
     */
    public boolean isComplete(int number) {
        return (number < mLevels.length) ? mLevels[number].isComplete : false;
    }

    public boolean isOpen(int number) {
        return (number < mLevels.length) ? mLevels[number].isOpen : false;
    }

    /**
     * Marks the level finished, saves it in the background, opens the first closed level after it
     * and redraws any attached list. Returns the next level to play, or -1.
     */
    public int complete(int number) {
        mLevels[number].isComplete = true;
        new UpdateCompletedDB().execute(number);
        openNext(number);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        return getNextOpenedNumber(number);
    }

    /**
     * First walks forward through the unbroken run of open levels after cur and stops at the first
     * closed one. If nothing unfinished is found there, it takes the lowest unfinished index below
     * cur, whatever its open flag. Returns -1 when neither search finds one.
     */
    private int getNextOpenedNumber(int cur) {
        for (int i = cur + 1; i < this.getCount(); i++) {
            if (mLevels[i].isOpen) {
                if (!mLevels[i].isComplete) {
                    return i;
                }
            } else {
                break;
            }
        }
        for (int i = 0; i < cur; i++) {
            if (!mLevels[i].isComplete)
                return i;
        }
        return -1;
    }

    private void openNext(int number) {
        // Opens only the first closed level after number; levels that are already open are
        // skipped, not counted.
        for (int i = number + 1; i < getCount(); i++) {
            if (!isOpen(i)) {
                mLevels[i].isOpen = true;
                new UpdateOpenedDB().execute(i);
                break;
            }
        }
    }

    /**
     * Sets the open column for each given level. The level index is turned into its row id by
     * adding 1.
     */
    class UpdateOpenedDB extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... numbers) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < numbers.length; i++) {
                cv.clear();
                cv.put(mDbHelper.COLUMN_OPEN, true);
                String[] args = new String[1];
                args[0] = String.valueOf(numbers[i] + 1);
                db.update(mDbHelper.TABLE_NAME, cv, mDbHelper.COLUMN_ID + "=?", args);
            }
            db.close();
            return null;
        }
    }

    /**
     * Same as UpdateOpenedDB but for the complete column.
     */
    class UpdateCompletedDB extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... numbers) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < numbers.length; i++) {
                cv.clear();
                cv.put(mDbHelper.COLUMN_COMPLETE, true);
                String[] args = new String[1];
                args[0] = String.valueOf(numbers[i] + 1);
                db.update(mDbHelper.TABLE_NAME, cv, mDbHelper.COLUMN_ID + "=?", args);
            }
            db.close();
            return null;
        }
    }

    /**
     * Drops the table and passes the empty database back to the helper's onCreate, then resets the
     * in-memory flags so that the first five levels are open. Needs at least five levels, or the
     * first loop runs past the array.
     */
    public void reset() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL("drop table " + mDbHelper.TABLE_NAME + ";");
        mDbHelper.onCreate(db);
        db.close();
        for (int i = 0; i < 5; i++) {
            mLevels[i].isOpen = true;
            mLevels[i].isComplete = false;
        }
        for (int i = 5; i < mLevels.length; i++) {
            mLevels[i].isOpen = false;
            mLevels[i].isComplete = false;
        }
    }

    /**
     * Returns the lowest level that is open and unfinished, or -1.
     */
    public int getFirstNotComplete() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (!mLevels[i].isComplete && mLevels[i].isOpen)
                return i;
        }
        return -1;
    }

    /**
     * Searches forward only. Hitting a closed level ends the search with -1, since later levels
     * cannot be open yet.
     */
    public int getNextNotComplete(int cur) {
        int count = getCount();
        for (int i = cur + 1; i < count; i++) {
            if (!mLevels[i].isOpen)
                return -1;
            if (!mLevels[i].isComplete)
                return i;
        }
        return -1;
    }

    /**
     * Searches backward for any unfinished level and does not check the open flag.
     */
    public int getPrevNotComplete(int cur) {
        for (int i = cur - 1; i >= 0; i--) {
            if (!mLevels[i].isComplete)
                return i;
        }
        return -1;
    }

    /**
     * Only used by complete, which calls notifyDataSetChanged on it when it is set.
     */
    private BaseAdapter mAdapter = null;

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

}
