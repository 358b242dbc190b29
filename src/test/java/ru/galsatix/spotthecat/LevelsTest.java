/*
 * Robolectric tests of Levels' stored progress. They check that completion survives a new Levels,
 * that building Levels tops up open unfinished levels to five, and the order in which complete
 * returns the next unfinished level.
 */
package ru.galsatix.spotthecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

    private SpotTheCatApp mApp;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = (SpotTheCatApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void progressSurvivesRestart() {
        // complete returns the next unfinished index, here 1.
        assertEquals(1, mApp.getLevels().complete(0));
        Levels restarted = new Levels(mApp.getResources(), mApp);
        assertTrue(restarted.isComplete(0));
        assertTrue(restarted.isOpen(5));
        assertFalse(restarted.isOpen(6));
    }

    @Test
    public void launchTopsOpenUnfinishedLevelsUpToFive() {
        // Writes straight to the database: ids 1 to 3 become complete while only ids 1 to 5 are
        // open, leaving two open unfinished levels.
        SQLiteDatabase db = new DBHelper(mApp, 8).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.COLUMN_COMPLETE, true);
        db.update(DBHelper.TABLE_NAME, cv, DBHelper.COLUMN_ID + " <= ?", new String[] {"3"});
        db.close();
        // To get back to five open unfinished levels, the new Levels must open ids 6 to 8, which
        // are indices 5 to 7.
        Levels levels = new Levels(mApp.getResources(), mApp);
        for (int i = 3; i < 8; i++) {
            assertTrue(levels.isOpen(i));
            assertFalse(levels.isComplete(i));
        }
    }

    @Test
    public void completeWrapsToEarlierUnfinishedLevel() {
        Levels levels = mApp.getLevels();
        // Levels 0 and 1 are still unfinished here, so after index 7 the search wraps to 0, then
        // 1, and returns -1 once none is left.
        assertEquals(3, levels.complete(2));
        assertEquals(4, levels.complete(3));
        assertEquals(5, levels.complete(4));
        assertEquals(6, levels.complete(5));
        assertEquals(7, levels.complete(6));
        assertEquals(0, levels.complete(7));
        assertEquals(1, levels.complete(0));
        assertEquals(-1, levels.complete(1));
    }
}
