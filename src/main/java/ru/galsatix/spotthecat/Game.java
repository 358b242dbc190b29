/*
 * Runs one level: it takes the level list and the sound manager from the application object, shows
 * the level's picture in an ImageViewer and reacts to that view's callbacks. When the cat is found
 * it plays a sound and marks the level complete. It then either closes with a toast, when no
 * unfinished level is left, or shows an interstitial if enough time has passed and loads the next
 * level. The current index is a static field, readable through getCurNumber and carried across
 * recreation in the saved bundle. The menu rotates, fits or fills the picture and skips between
 * unfinished levels.
 */
package ru.galsatix.spotthecat;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class Game extends AppCompatActivity implements ImageViewer.Callback {

    // Shortest time between two interstitial ads.
    static final long AD_INTERVAL_MILLIS = 3 * 60 * 1000;

    /**
     * Static, so it outlives any single Game instance and other code can read it without a
     * reference to the activity.
     */
    private static int mCurNumber = 0;

    private Levels mLevels;
    private SoundManager mSoundManager;
    private ImageViewer mImageViewer;
    private InterstitialAd mInterstitialAd;

    public static int getCurNumber() {
        return mCurNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        SpotTheCatApp app = (SpotTheCatApp) getApplicationContext();
        mLevels = app.getLevels();
        mSoundManager = app.GetSoundManager();
        mSoundManager.Load(R.raw.found);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // The first ad is requested at creation so that one can be ready by the time a level is
        // found; showAd requests the next one after each show.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mImageViewer = (ImageViewer) findViewById(R.id.imageViewer);
        mImageViewer.setCallbackListener(this);
        // A recreated activity keeps its level, and the view its restored zoom and scroll.
        if (savedInstanceState == null) {
            // A fresh start takes the level index from the launching intent and falls back to
            // level 0 when the extra is absent.
            mCurNumber = getIntent().getIntExtra("position", 0);
        } else {
            mCurNumber = savedInstanceState.getInt("position", mCurNumber);
        }
        mImageViewer.loadLevel(mLevels.getLevel(mCurNumber), savedInstanceState == null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mCurNumber);
    }

    @Override
    protected void onDestroy() {
        mImageViewer.FreeMem();
        super.onDestroy();
    }

    @Override
    public void onComplete() {
        mSoundManager.Play(R.raw.found);
        // complete returns the index of the next unfinished level, or a negative value when none
        // is left; the tests expect it to wrap to earlier unfinished levels and to give -1 at the
        // very end.
        int next = mLevels.complete(mCurNumber);
        if (next < 0) {
            Toast.makeText(this, R.string.found_all, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The ad check runs before the next level is loaded, so any ad appears between the two
            // levels.
            showAd();
            loadNewLevel(next);
        }
    }

    @Override
    public void onManyTap() {
        Toast.makeText(this, R.string.many_taps, Toast.LENGTH_SHORT).show();
        mSoundManager.playSoundEffect(AudioManager.FX_KEYPRESS_INVALID);
    }

    private void showAd() {
        SpotTheCatApp app = (SpotTheCatApp) getApplicationContext();
        long now = Calendar.getInstance().getTimeInMillis();
        // Both conditions must hold: more than 180000 ms since the app-wide last-ad time, and a
        // loaded ad. For example, a find 100 seconds after the last ad shows nothing, while one
        // 200 seconds after shows it.
        if (now - app.getLastAdTimeInMillis() > AD_INTERVAL_MILLIS && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            // The last-ad time is kept in the application object, so the interval holds across
            // Game instances; a replacement ad is requested straight after the show.
            app.updateLastAdTime();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the level as a new one; -1 (no such level) changes nothing.
     */
    private void loadNewLevel(int number) {
        // The skip actions pass getPrevNotComplete or getNextNotComplete straight in, so a
        // negative result leaves the player on the current level.
        if (number < 0) return;
        mCurNumber = number;
        ImageViewer.newLevel();
        mImageViewer.loadLevel(mLevels.getLevel(number), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rotate_left:
                mImageViewer.Rotate(false);
                return true;
            case R.id.action_rotate_right:
                mImageViewer.Rotate(true);
                return true;
            case R.id.action_fit:
                // Fit and fill only change the view's scale and offsets, so invalidate must follow
                // each one for the change to be drawn.
                mImageViewer.setInscribedParams();
                mImageViewer.invalidate();
                return true;
            case R.id.action_fill:
                mImageViewer.setCenterCropParams();
                mImageViewer.invalidate();
                return true;
            case R.id.action_previous:
                loadNewLevel(mLevels.getPrevNotComplete(mCurNumber));
                return true;
            case R.id.action_next:
                loadNewLevel(mLevels.getNextNotComplete(mCurNumber));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
