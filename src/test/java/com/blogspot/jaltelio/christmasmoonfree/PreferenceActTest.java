/*
 * Checks the settings screen: its preference file name and defaults, that a click and a new list
 * value reach an engine made before them, and that the share entry starts a chooser around a
 * plain-text ACTION_SEND.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(GlSandboxRunner.class)
@SuppressWarnings("deprecation")
public class PreferenceActTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, taken through
     * onCreate by setup.
     */
    private final PreferenceAct activity = Robolectric.buildActivity(PreferenceAct.class).setup().get();
    private MoonWallpaperEngine engine;

    @After
    public void tearDown() {
        // Only the first test sets engine.
        if (engine != null) engine.onDestroy();
    }

    @Test
    public void settingsReachARunningEngine() {
        engine = (MoonWallpaperEngine) Robolectric.buildService(MyWallpaperService.class).create().get().onCreateEngine();
        assertEquals("winterfreesettings", activity.getPreferenceManager().getSharedPreferencesName());
        CheckBoxPreference doTouch = (CheckBoxPreference) activity.findPreference("do_touch");
        CheckBoxPreference autoPan = (CheckBoxPreference) activity.findPreference("auto_pan");
        ListPreference speed = (ListPreference) activity.findPreference("auto_pan_speed");
        // Defaults from the settings resource: do_touch checked and a speed of "1.0".
        assertTrue(doTouch.isChecked());
        assertEquals("1.0", speed.getValue());

        // The click turns auto_pan on and saves it; setValue saves "2.0", which the engine must
        // read as 2.
        autoPan.performClick(activity.getPreferenceScreen());
        speed.setValue("2.0");

        assertTrue(engine.r.autoPan);
        assertEquals(2f, engine.r.autoPanSpeed, 0f);
    }

    @Test
    public void shareOpensAChooserAroundTheShareIntent() {
        activity.findPreference("share").performClick(activity.getPreferenceScreen());

        // The next activity started is a chooser titled with share_use, whose EXTRA_INTENT holds
        // the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_use), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
    }
}
