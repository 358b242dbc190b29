/*
 * Robolectric tests that drive the Game activity with real touch events and menu clicks, then
 * check progress, sounds, toasts, zoom, scroll and ad timing. Each test starts Game the way
 * StartScreen's Play button does and draws a frame so the viewer has a size and a scale. It
 * converts picture pixels to view coordinates before tapping. AsyncTasks run on the calling
 * thread, and an uptime counter keeps gestures apart. Private fields of SoundManager and
 * SpotTheCatApp are reached by reflection to inspect the sound pool and to rewind the last-ad
 * time.
 */
package ru.galsatix.spotthecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private SpotTheCatApp mApp;
    private Levels mLevels;
    private ActivityController<Game> mController;
    private ImageViewer mViewer;
    /**
     * Clock for the synthesized touches; each gesture moves it on by 500 ms, so separate taps are
     * never read as one double tap.
     */
    private long mTime;

    @Before
    public void setUp() {
        // Runs every AsyncTask synchronously on the calling thread, so background work has
        // finished before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = (SpotTheCatApp) RuntimeEnvironment.getApplication();
        mLevels = mApp.getLevels();
        mTime = SystemClock.uptimeMillis();
    }

    /** Starts Game as StartScreen's Play does. */
    private Game play() {
        StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
        start.findViewById(R.id.button_play).performClick();
        // The intent that Play fired is replayed into a new Game, so the level StartScreen chose
        // reaches Game as its position extra.
        mController = Robolectric.buildActivity(Game.class, shadowOf(start).getNextStartedActivity()).setup();
        // Runs whatever was posted to the main thread during setup before the viewer is read.
        shadowOf(Looper.getMainLooper()).idle();
        mViewer = (ImageViewer) mController.get().findViewById(R.id.imageViewer);
        draw();
        return mController.get();
    }

    /** Draws a frame of the whole window, as the system does. */
    private void draw() {
        View root = mViewer.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Builds a finger touchscreen event with one pointer per (x, y) pair in xy; pointer ids follow
     * the order of the pairs, so the second pair is pointer 1.
     */
    private static MotionEvent event(long down, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Meta state, button state, device id, edge flags and flags are all 0, and the x and y
        // precision are 1.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Taps the picture's point (x, y), in its own pixels, where the view now shows it. */
    private void tapPicture(float x, float y) {
        // Maps picture pixels to view coordinates by scaling and then subtracting the scroll; for
        // example, with scale 2 and scrollX -40, picture x 60 lands at 2 * 60 + 40 = 160.
        float s = mViewer.getScaleFactor();
        float vx = x * s - mViewer.getScrollX();
        float vy = y * s - mViewer.getScrollY();
        mTime += 500; // apart enough not to be taken for a double tap
        mViewer.dispatchTouchEvent(event(mTime, mTime, MotionEvent.ACTION_DOWN, vx, vy));
        // The up comes 50 ms after the down at the same spot, short and still enough to be a tap
        // rather than a drag.
        mViewer.dispatchTouchEvent(event(mTime, mTime + 50, MotionEvent.ACTION_UP, vx, vy));
    }

    private void tapCat(int level) {
        // Uses the zone as Levels stores it and taps its centre.
        RectF zone = mLevels.getTargetZone(level);
        tapPicture(zone.centerX(), zone.centerY());
    }

    /** Two fingers on a horizontal line through (cx, cy), spread from one distance to another. */
    private void pinch(float cx, float cy, float from, float to) {
        // Both fingers share one down time; the second pointer goes down at index 1, which is
        // encoded by shifting the index into the action.
        long down = mTime += 500;
        mViewer.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, cx - from / 2, cy));
        mViewer.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - from / 2, cy, cx + from / 2, cy));
        // Ten moves change the spread linearly, 20 ms apart; from 200 to 800, step 1 gives 200 +
        // 600 * 1 / 10 = 260 and step 10 gives 800.
        for (int step = 1; step <= 10; step++) {
            float d = from + (to - from) * step / 10;
            mViewer.dispatchTouchEvent(event(down, down + step * 20, MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy));
        }
        // Lifting pointer 1 and then the last finger ends the gesture at the final spread.
        mViewer.dispatchTouchEvent(event(down, down + 220, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - to / 2, cy, cx + to / 2, cy));
        mViewer.dispatchTouchEvent(event(down, down + 240, MotionEvent.ACTION_UP, cx - to / 2, cy));
    }

    private SoundPool soundPool() throws Exception {
        // The pool is private to SoundManager, so reflection reaches it in order to mark sounds
        // loaded and to check which ones were played.
        Field field = SoundManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(mApp.GetSoundManager());
    }

    @Test
    public void tapOnTheCatFinishesTheLevel() throws Exception {
        play();
        // Reports the found sound as loaded to the pool, as a device would after decoding it.
        shadowOf(soundPool()).notifyResourceLoaded(R.raw.found, true);
        // (300, 220) lies outside level 0's zone (40, 40, 80, 80), so the level stays unfinished.
        tapPicture(300, 220);
        assertFalse(mLevels.isComplete(0));
        assertEquals(0, Game.getCurNumber());

        tapCat(0);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.found));
        assertEquals(1, Game.getCurNumber());
        // A fresh Levels reads from the database, which shows the completion was stored and not
        // only held in memory.
        assertTrue(new Levels(mApp.getResources(), mApp).isComplete(0));
        // Finishing one level opens one more, so with indices 0 to 4 open at the start, index 5
        // becomes open.
        assertTrue(mLevels.isOpen(5));
        tapCat(1);
        assertTrue(mLevels.isComplete(1));
    }

    /** Fails the first plain decode of a picture, as a device short of memory does. */
    @Implements(BitmapFactory.class)
    public static class ShadowBitmapFactoryOutOfMemoryOnce extends ShadowBitmapFactory {
        /**
         * Static so the test can reset it before each run; only the first plain decode throws.
         */
        static boolean sFailed;

        @Implementation
        protected static Bitmap decodeResource(Resources res, int id) {
            if (!sFailed) {
                sFailed = true;
                throw new OutOfMemoryError();
            }
            // Later calls go to the three-argument decode, which this shadow does not override, so
            // they succeed.
            return BitmapFactory.decodeResource(res, id, null);
        }
    }

    @Test
    @Config(shadows = ShadowBitmapFactoryOutOfMemoryOnce.class)
    public void pictureShortOfMemoryLoadsSmallerAndKeepsTheStoredZone() {
        // Resets the flag so that the first decode in this test is the one that fails.
        ShadowBitmapFactoryOutOfMemoryOnce.sFailed = false;
        play();
        // 320 / 1.42 is 225.35, and the width is 225, so the retry shrinks the picture by that
        // factor rather than halving it.
        assertEquals(225, mViewer.getImageWidth()); // 320 / 1.42
        // The stored zone keeps its full-size numbers; its centre 60 divided by 1.42 is about 42
        // in the smaller picture.
        assertEquals(new RectF(40, 40, 80, 80), mLevels.getTargetZone(0));
        tapPicture(42, 42); // the zone's centre, scaled down with the picture
        assertTrue(mLevels.isComplete(0));
    }

    @Test
    public void lastLevelFoundSaysFoundAllAndCloses() {
        // Completes every level before the last in the order getFirstNotComplete gives, so Play
        // then starts level 7.
        for (int n = mLevels.getFirstNotComplete(); n != 7; n = mLevels.getFirstNotComplete()) {
            mLevels.complete(n);
        }
        Game game = play();
        assertEquals(7, Game.getCurNumber());
        tapCat(7);
        assertEquals(game.getString(R.string.found_all), ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
    }

    @Test
    public void fifthQuickTapWarnsAndIsNotChecked() {
        Game game = play();
        // Four misses, 500 ms apart; the fifth tap is refused even though it lands on the cat.
        for (int i = 0; i < 4; i++) {
            tapPicture(300, 220);
        }
        tapCat(0);
        assertEquals(game.getString(R.string.many_taps), ShadowToast.getTextOfLatestToast());
        assertFalse(mLevels.isComplete(0));
    }

    @Test
    public void rotatedZoneFollowsThePicture() {
        Game game = play();
        shadowOf(game).clickMenuItem(R.id.action_rotate_right);
        draw();
        assertEquals(240, mViewer.getImageWidth());
        // After a right turn the 320-wide picture stands 320 high, and fit makes that height match
        // the view's height within a pixel.
        assertEquals(mViewer.getHeight(), 320 * mViewer.getScaleFactor(), 1);
        tapPicture(60, 60); // where the cat was before the turn
        assertFalse(mLevels.isComplete(0));
        // A right turn maps (x, y) to (240 - y, x), so x 40..80, y 40..80 becomes x 160..200, y
        // 40..80, centred at (180, 60).
        tapPicture(180, 60); // zone 40,40,80,80 turned right in a 240 high picture
        assertTrue(mLevels.isComplete(0));

        shadowOf(game).clickMenuItem(R.id.action_rotate_left);
        draw();
        assertEquals(240, mViewer.getImageWidth());
        // Level 1 loads upright, so one left turn makes it 240 wide; (x, y) maps to (y, 320 - x),
        // so x 200..250, y 150..200 becomes x 150..200, y 70..120, centred at (175, 95).
        tapPicture(175, 95); // level 1's zone 200,150,250,200 turned left in a 320 wide picture
        assertTrue(mLevels.isComplete(1));
    }

    @Test
    public void pinchPanSnapBackAndRecreate() {
        play();
        float fit = mViewer.getScaleFactor();
        pinch(160, 200, 200, 800);
        // The zoom limit is 2.5 times the screen density, so quadrupling the spread stops at that
        // cap.
        float cap = 2.5f * mViewer.getResources().getDisplayMetrics().density;
        assertEquals(cap, mViewer.getScaleFactor(), 0.001);

        int scrollX = mViewer.getScrollX();
        long down = mTime += 500;
        mViewer.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, 200, 200));
        mViewer.dispatchTouchEvent(event(down, down + 20, MotionEvent.ACTION_MOVE, 150, 200));
        mViewer.dispatchTouchEvent(event(down, down + 40, MotionEvent.ACTION_MOVE, 100, 200));
        // Dragging a finger 100 pixels left scrolls the view 100 pixels right, one to one.
        assertEquals(scrollX + 100, mViewer.getScrollX());

        // Recreation passes through onSaveInstanceState, so the level, the zoom and the scroll all
        // have to come back.
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        mViewer = (ImageViewer) mController.get().findViewById(R.id.imageViewer);
        draw();
        assertEquals(cap, mViewer.getScaleFactor(), 0.001);
        assertEquals(scrollX + 100, mViewer.getScrollX());
        assertEquals(0, Game.getCurNumber());

        pinch(160, 200, 800, 200);
        // Pinching from 800 down to 200 goes below fit; a second of looper time lets the scale
        // settle back at fit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw();
        assertEquals(fit, mViewer.getScaleFactor(), 0.001);
        // A picture shorter than the view is centred with a negative scroll of half the spare
        // height; for example, a 400-high view and 240 * 1.0 give -(400 - 240) / 2 = -80.
        assertEquals(-(mViewer.getHeight() - 240 * fit) / 2, mViewer.getScrollY(), 1);
    }

    @Test
    public void fitAndFill() {
        Game game = play();
        // Fit takes the smaller ratio so the whole 320x240 picture shows; fill takes the larger so
        // the picture covers the view.
        float fit = Math.min(mViewer.getWidth() / 320f, mViewer.getHeight() / 240f);
        float fill = Math.max(mViewer.getWidth() / 320f, mViewer.getHeight() / 240f);
        shadowOf(game).clickMenuItem(R.id.action_fill);
        assertEquals(fill, mViewer.getScaleFactor(), 0.001);
        shadowOf(game).clickMenuItem(R.id.action_fit);
        assertEquals(fit, mViewer.getScaleFactor(), 0.001);
    }

    @Test
    public void skipGoesToNextAndPreviousUnfinished() {
        // With level 1 already finished, next from 0 skips to 2 and previous from 2 skips back to
        // 0; at 0 there is no earlier unfinished level, so previous leaves the index as it is.
        mLevels.complete(1);
        Game game = play();
        shadowOf(game).clickMenuItem(R.id.action_next);
        assertEquals(2, Game.getCurNumber());
        shadowOf(game).clickMenuItem(R.id.action_previous);
        assertEquals(0, Game.getCurNumber());
        shadowOf(game).clickMenuItem(R.id.action_previous);
        assertEquals(0, Game.getCurNumber());
    }

    @Test
    public void adIsShownOnlyAfterTheInterval() throws Exception {
        play();
        long started = mApp.getLastAdTimeInMillis();
        // Finding a cat right after start falls within the interval, so the last-ad time is
        // expected to stay unchanged.
        tapCat(0);
        assertEquals(started, mApp.getLastAdTimeInMillis());

        Field last = SpotTheCatApp.class.getDeclaredField("mLastAdTimeInMillis");
        last.setAccessible(true);
        // Rewinding the stored time one millisecond past the interval makes the next find eligible
        // for an ad, and showing it stamps the current time.
        last.setLong(mApp, started - Game.AD_INTERVAL_MILLIS - 1);
        tapCat(1);
        assertNotEquals(started - Game.AD_INTERVAL_MILLIS - 1, mApp.getLastAdTimeInMillis());
        assertTrue(mApp.getLastAdTimeInMillis() >= started);
    }
}
