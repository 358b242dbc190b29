/*
 * Robolectric tests of the level list screen. They check that the grid marks closed, open and
 * finished levels, that tapping a cell starts Game only for an open level, and that the
 * shared-element exit callback maps the transition name to the cell of the level Game last showed.
 * Setup finishes level 0 before the screen is built, so indices 0 to 5 are open and cell 0 is
 * faded.
 */
package ru.galsatix.spotthecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LevelsLlistTest {

    private LevelsLlist mList;
    private GridView mGrid;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((SpotTheCatApp) RuntimeEnvironment.getApplication()).getLevels().complete(0);
        mList = Robolectric.buildActivity(LevelsLlist.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mGrid = (GridView) mList.findViewById(R.id.gridView);
    }

    private ImageView cell(int position) {
        // Grid children are only the visible cells, so the position is offset by the first visible
        // one.
        return (ImageView) mGrid.getChildAt(position - mGrid.getFirstVisiblePosition());
    }

    @Test
    public void gridTellsClosedOpenAndFinishedLevelsApart() {
        assertEquals(8, mGrid.getCount());
        assertEquals(R.drawable.cat_001, shadowOf(cell(0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cat_002, shadowOf(cell(1).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_lock, shadowOf(cell(6).getDrawable()).getCreatedFromResId());
        assertEquals(0.4f, cell(0).getAlpha(), 0.001);
        assertEquals(1f, cell(1).getAlpha(), 0.001);

        ((SpotTheCatApp) RuntimeEnvironment.getApplication()).getLevels().complete(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.4f, cell(1).getAlpha(), 0.001);
    }

    @Test
    public void tapOnOpenLevelStartsGameAndClosedDoesNothing() {
        // Index 6 is still locked, so clicking it starts nothing.
        mGrid.performItemClick(cell(6), 6, 6);
        assertNull(shadowOf(mList).getNextStartedActivity());
        mGrid.performItemClick(cell(2), 2, 2);
        Intent intent = shadowOf(mList).getNextStartedActivity();
        assertEquals(Game.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", -1));
    }

    @Test
    public void backFromGamePointsAtTheLevelNowPlayed() throws Exception {
        mGrid.performItemClick(cell(1), 1, 1);
        Game game = Robolectric.buildActivity(Game.class, shadowOf(mList).getNextStartedActivity()).setup().get();
        // The test expects the list to follow Game's current level, 2, rather than the cell first
        // clicked, 1.
        shadowOf(game).clickMenuItem(R.id.action_next);
        assertEquals(2, Game.getCurNumber());

        // The exit callback is private to Activity, so reflection reads the one the list
        // installed; onMapSharedElements is then called as the framework would call it on return.
        Field field = Activity.class.getDeclaredField("mExitTransitionListener");
        field.setAccessible(true);
        SharedElementCallback callback = (SharedElementCallback) field.get(mList);
        List<String> names = new ArrayList<>(Collections.singletonList(mList.getString(R.string.image_transition_name)));
        Map<String, View> shared = new HashMap<>();
        callback.onMapSharedElements(names, shared);
        assertSame(cell(2), shared.get(names.get(0)));
    }
}
