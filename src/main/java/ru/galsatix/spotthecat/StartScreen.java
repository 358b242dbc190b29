/*
 * Start menu: it plays the first open unfinished level, opens the level grid, toggles sound, and
 * resets progress after a confirmation dialog. The reset runs in a background task with a progress
 * dialog shown until it ends. The sound button icon is refreshed on resume and after each toggle,
 * so it matches the stored setting.
 */
package ru.galsatix.spotthecat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class StartScreen extends AppCompatActivity implements View.OnClickListener{

    private Levels mLevels;
    private SoundManager mSoundManager;
    private ImageButton mSoundButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        findViewById(R.id.button_play).setOnClickListener(this);
        findViewById(R.id.button_list).setOnClickListener(this);
        findViewById(R.id.button_reset_progress).setOnClickListener(this);

        SpotTheCatApp app = (SpotTheCatApp)getApplicationContext();
        mLevels = app.getLevels();                        
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));

        mSoundManager = app.GetSoundManager();
        mSoundButton = (ImageButton)findViewById(R.id.button_sound);
        mSoundButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the icon matches the stored setting even if it changed
        // while this screen was hidden.
        if (mSoundManager.isOn()) {
            mSoundButton.setImageResource(R.drawable.ic_sound);
        } else {
            mSoundButton.setImageResource(R.drawable.ic_sound_off);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_play:
                int number = mLevels.getFirstNotComplete();
                // A negative number means no level is both open and unfinished, so the player is
                // told everything has been found.
                if (number < 0) {
                    Toast.makeText(this, R.string.found_all, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Game.class);
                    intent.putExtra("position", number);
                    ImageViewer.newLevel();
                    startActivity(intent);
                }
                break;
            case R.id.button_list:
                startActivity(new Intent(this, LevelsLlist.class));
                break;
            case R.id.button_reset_progress:
                showDialog();
                break;
            case R.id.button_sound:
                mSoundManager.turnOnOff(!mSoundManager.isOn()); 
                if (mSoundManager.isOn()) {
                    mSoundButton.setImageResource(R.drawable.ic_sound);
                } else {
                    mSoundButton.setImageResource(R.drawable.ic_sound_off);
                }
                break;
        }
    }

    /**
     * Runs Levels.reset off the main thread, since it drops and recreates the table. The progress
     * dialog is shown before it starts and dismissed when it ends.
     */
    class Reset extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SpotTheCatApp app = (SpotTheCatApp) getApplicationContext();
            app.getLevels().reset();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            mProgressDialog.dismiss();
        }
    }

    void showDialog() {
        AlertDialogFragment.newInstance(R.string.reset_confirm_text).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Starts the background reset; nothing is cleared unless this runs.
     */
    public void doPositiveClick() {
        new Reset().execute();
    }

    public void doNegativeClick() {
    }

    ProgressDialog mProgressDialog;

}
