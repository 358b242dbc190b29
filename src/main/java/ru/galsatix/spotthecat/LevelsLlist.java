/*
 * Shows the levels in a grid and starts the game for a tapped level, if it is open, with a
 * shared-element transition from the tapped cell. On API 21 and later, an exit callback chooses
 * which grid cell the transition maps to. When the game screen returns, that cell belongs to the
 * game's current level number, so returning animates into the right cell or scrolls toward it. The
 * mSetSharedElement flag lets the launch itself keep the tapped view.
 */
package ru.galsatix.spotthecat;

import android.app.SharedElementCallback;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;
import java.util.Map;

public class LevelsLlist extends AppCompatActivity implements AdapterView.OnItemClickListener{

    private GridView mGridView;
    private Levels mLevels = null;
    /**
     * False only between a tap and the next mapping call, so the outgoing transition keeps the
     * view passed to makeSceneTransitionAnimation.
     */
    private boolean mSetSharedElement = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels_llist);

        mLevels = ((SpotTheCatApp)getApplicationContext()).getLevels();

        mGridView = (GridView) findViewById(R.id.gridView);
        mGridView.setAdapter(new ImageAdapter(this));
        mGridView.setOnItemClickListener(this);

        if (Build.VERSION.SDK_INT >= 21) {
            setExitSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    // An empty map is remapped even right after a tap, so some view is always
                    // tried.
                    if (mSetSharedElement || sharedElements.isEmpty()) {
                        int position = Game.getCurNumber();
                        int firstPos = mGridView.getFirstVisiblePosition();
                        int lastPos = mGridView.getLastVisiblePosition();
                        // If the level's cell is off screen there is nothing to animate into, so
                        // the transition is dropped and the grid scrolls to it.
                        if (position < firstPos || lastPos < position) {
                            names.clear();
                            sharedElements.clear();
                            mGridView.smoothScrollToPosition(position);
                        } else {
                            // Grid children are indexed from the first visible cell, not from the
                            // first item.
                            View view = mGridView.getChildAt(position - firstPos);
                            if (view != null)
                                sharedElements.put(names.get(0), view.findViewById(R.id.imageLock));
                        }
                    }
                    // Resets the flag so later mappings, such as the return from the game, remap
                    // to the current level.
                    mSetSharedElement = true;
                }
            });
            // Leaves the navigation bar background out of the exit transition.
            getWindow().getExitTransition().excludeTarget(android.R.id.navigationBarBackground, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (mLevels.isOpen(position)) {
            Intent intent = new Intent(this, Game.class);
            intent.putExtra("position", position);
            ImageViewer.newLevel();
            mSetSharedElement = false;
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this, v, getResources().getString(R.string.image_transition_name));
            ActivityCompat.startActivity(this, intent, options.toBundle());
        }
    }

}
