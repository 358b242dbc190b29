/*
 * Robolectric tests of the start screen: its buttons, what Play launches, the list button, both
 * answers to the reset confirmation, and the sound toggle. Each test builds a fresh StartScreen
 * and takes the shared Levels from the application. AsyncTasks run on the calling thread, so the
 * progress reset has finished before the checks.
 */
package ru.galsatix.spotthecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private SpotTheCatApp mApp;
    private Levels mLevels;
    private StartScreen mStart;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mStart = Robolectric.buildActivity(StartScreen.class).setup().get();
        mApp = (SpotTheCatApp) mStart.getApplication();
        mLevels = mApp.getLevels();
    }

    @Test
    public void startsAppAndLauncherScreen() {
        // One level per entry of the cat_img array, with indices 0 to 4 open on a fresh start.
        assertEquals(mStart.getResources().obtainTypedArray(R.array.cat_img).length(), mLevels.getCount());
        assertTrue(mLevels.isOpen(4));
        assertFalse(mLevels.isOpen(5));
        assertTrue(mStart.findViewById(R.id.button_play).isShown());
        assertTrue(mStart.findViewById(R.id.button_list).isShown());
        assertTrue(mStart.findViewById(R.id.button_reset_progress).isShown());
        assertTrue(mStart.findViewById(R.id.button_sound).isShown());
    }

    @Test
    public void playOpensFirstOpenUnfinishedLevel() {
        // Play picks the first open unfinished level, which is 1 once level 0 is done.
        mLevels.complete(0);
        mStart.findViewById(R.id.button_play).performClick();
        Intent intent = shadowOf(mStart).getNextStartedActivity();
        assertEquals(Game.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
    }

    @Test
    public void playWithEveryLevelFoundSaysSo() {
        // Completes levels in the order getFirstNotComplete gives until it returns a negative
        // value.
        for (int n = mLevels.getFirstNotComplete(); n >= 0; n = mLevels.getFirstNotComplete()) {
            mLevels.complete(n);
        }
        mStart.findViewById(R.id.button_play).performClick();
        // With nothing left, Play starts no activity and shows the found_all toast instead.
        assertNull(shadowOf(mStart).getNextStartedActivity());
        assertEquals(mStart.getString(R.string.found_all), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void levelsOpensTheList() {
        mStart.findViewById(R.id.button_list).performClick();
        assertEquals(LevelsLlist.class.getName(),
                shadowOf(mStart).getNextStartedActivity().getComponent().getClassName());
    }

    private AlertDialog askReset() {
        // Completing level 0 first also opens index 5, which gives the reset something to undo.
        mLevels.complete(0);
        mStart.findViewById(R.id.button_reset_progress).performClick();
        // The dialog fragment is committed through the main looper, so the looper has to run
        // before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetOkRebuildsProgress() {
        askReset().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK leads StartScreen to show its progress dialog, which the test expects to be dismissed
        // once the reset has run.
        assertEquals(mStart.mProgressDialog, ShadowDialog.getLatestDialog());
        assertFalse(mStart.mProgressDialog.isShowing());
        // Checks both the in-memory Levels and a new one read from the database, so the reset must
        // have reached storage as well.
        for (Levels levels : new Levels[] {mLevels, new Levels(mApp.getResources(), mApp)}) {
            assertFalse(levels.isComplete(0));
            assertTrue(levels.isOpen(4));
            assertFalse(levels.isOpen(5));
        }
    }

    @Test
    public void resetCancelKeepsProgress() {
        // Cancel leaves level 0 complete and index 5 open.
        askReset().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mLevels.isComplete(0));
        assertTrue(mLevels.isOpen(5));
    }

    @Test
    public void soundButtonTogglesAndIsRemembered() throws Exception {
        ImageButton button = (ImageButton) mStart.findViewById(R.id.button_sound);
        assertEquals(R.drawable.ic_sound, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(R.drawable.ic_sound_off, shadowOf(button.getDrawable()).getCreatedFromResId());
        // A new SoundManager reads the switch back, so the setting is stored and not only held by
        // the running instance.
        assertFalse(new SoundManager(mApp).isOn());

        SoundManager sounds = mApp.GetSoundManager();
        Field field = SoundManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(sounds);
        // Loads the sound, reports it loaded, then plays it while sound is off; the pool must not
        // record it as played.
        sounds.Load(R.raw.found);
        shadowOf(pool).notifyResourceLoaded(R.raw.found, true);
        sounds.Play(R.raw.found);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.found));

        button.performClick();
        // Turning sound back on lets the same loaded sound play.
        assertTrue(new SoundManager(mApp).isOn());
        sounds.Play(R.raw.found);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.found));
    }
}
