package ru.galsatix.spotthecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startsAppAndLauncherScreen() {
        StartScreen activity = Robolectric.buildActivity(StartScreen.class).setup().get();
        SpotTheCatApp app = (SpotTheCatApp) RuntimeEnvironment.getApplication();
        assertEquals(8, app.getLevels().getCount());
        assertNotNull(activity.findViewById(R.id.button_play));
        activity.findViewById(R.id.button_play).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Game.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("position", -1));
    }
}
