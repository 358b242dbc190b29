/*
 * Plays short sounds through a SoundPool and system click effects at the music stream's current
 * volume, with an on/off switch stored in shared preferences. Load registers a resource and starts
 * loading it. The pool's callback marks the entry as loaded by matching its sample id. Play does
 * nothing until that has happened, or while sound is off.
 */
package ru.galsatix.spotthecat;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

public class SoundManager  {

    /**
     * Per-resource load state; id is the pool's sample id, not the resource id.
     */
    class Sound {
        public boolean loaded = false;
        public int id = -1;
    }

    private SoundPool mSoundPool;
    private SparseArray<Sound> mSounds;
    private AudioManager mAudioManager = null;
    private Context mContext;
    private boolean mSoundOn;
    private SharedPreferences mSharedPref;

    boolean isOn() {
        return mSoundOn;
    }

    /**
     * Saves the switch right away with commit so it is kept across launches.
     */
    void turnOnOff(boolean on) {
        mSoundOn = on;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("sound on", mSoundOn);
        editor.commit();
    }

    public SoundManager(Context context){
        mContext = context;
        // Allows at most five sounds at the same time on the music stream.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                int count = mSounds.size();
                for (int i = 0; i < count; i++) {
                    Sound s = mSounds.valueAt(i);
                    if (s.id == sampleId) {
                        // Status 0 means the load succeeded; any other status leaves the sound
                        // unplayable.
                        s.loaded = (status == 0);
                        break;
                    }
                }
            }
        });
        mSounds = new SparseArray<Sound>();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mSoundOn = mSharedPref.getBoolean("sound on", true);
    }

    public void Load(int sound_id) {
        // Loading the same resource twice is ignored, so each resource is loaded into the pool
        // only once.
        if (null == mSounds.get(sound_id)) {
            Sound s = new Sound();
            mSounds.append(sound_id, s);
            s.id = mSoundPool.load(mContext, sound_id, 1);
        }
    }

    public void Play(int sound_id){
        if (mSoundOn) {
            Sound s = mSounds.get(sound_id);
            if (null != s && s.loaded) {
                mSoundPool.play(s.id, getVolume(), getVolume(), 0, 0, 1.0f );
            }
        }
    }

    public void playSoundEffect(int effectType) {
        if (mSoundOn)
            mAudioManager.playSoundEffect(effectType, getVolume());
    }

    /**
     * Example: stream volume 6 of a maximum 15 gives 0.4 for both channels.
     */
    private float getVolume() {
        float curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return curVolume / maxVolume;
    }
}
