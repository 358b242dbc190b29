/*
 * Creates the level data and sound manager once when the process starts and hands the same
 * instances to every screen. It also starts the mobile ads SDK and keeps the time of the last ad,
 * which starts at launch time and is moved forward by updateLastAdTime.
 */
package ru.galsatix.spotthecat;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class SpotTheCatApp extends Application {

    private Levels mLevels = null;
    private SoundManager mSoundManager = null;

    public Levels getLevels() {
        return mLevels;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLevels = new Levels(getResources(), this);
        mSoundManager = new SoundManager(this);
        // The first ad interval is measured from app start.
        mLastAdTimeInMillis = Calendar.getInstance().getTimeInMillis();
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
    }

    public SoundManager GetSoundManager() {
        return mSoundManager;
    }

    private long mLastAdTimeInMillis;

    long getLastAdTimeInMillis() {
        return mLastAdTimeInMillis;
    }

    void updateLastAdTime() {
        mLastAdTimeInMillis = Calendar.getInstance().getTimeInMillis();
    }
}
