/*
 * Opens SettingsActivity the way a user does, through the menu's settings button. It checks that
 * the screen shows the values stored under the virtualweed keys and writes them back on pause.
 * Sensitivity is stored on a different scale from its bar: 50 shows as 50, 10 shows as bar 0 and
 * is saved back as 20, and 95 shows as 100 and comes back as 80.
 */
package com.zenrarix.virtualweedsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen, opened from the menu: it shows the stored settings and saves them when left.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("SHARED_VIRTUAL_WEED", 0);

	/**
	 * Also asserts that the menu's button starts settings, so every test checks that route too.
	 */
	private ActivityController<SettingsActivity> openFromMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.button_settings).performClick();
		Intent settings = shadowOf(menu).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
	}

	private static SeekBar seekBar(ActivityController<SettingsActivity> settings, int id) {
		return (SeekBar) settings.get().findViewById(id);
	}

	@Test
	public void showsTheStoredSettingsAndSavesThemWhenLeft() {
		// Committed before opening, so the screen reads these values. soundMute false is
		// soundEnabled false, so the sound box starts unchecked.
		prefs.edit().putBoolean("virtualweed.soundMute", false).putBoolean("virtualweed.blowEnable", true)
				.putInt("virtualweed.voiceSensitive", 50).putInt("virtualweed.smokeAmount", 70).commit();
		ActivityController<SettingsActivity> settings = openFromMenu();
		CheckBox sound = (CheckBox) settings.get().findViewById(R.id.soundenabled_checkBox);
		CheckBox blow = (CheckBox) settings.get().findViewById(R.id.blowEnable_checkbox);
		SeekBar sensitivity = seekBar(settings, R.id.seekBar1);
		assertFalse(sound.isChecked());
		assertTrue(blow.isChecked());
		assertEquals(50, sensitivity.getProgress());
		assertEquals(70, seekBar(settings, R.id.seekBar_amount_of_smoke).getProgress());

		// the sensitivity bar follows the blow box
		assertTrue(sensitivity.isEnabled());
		// Toggled twice, to show the bar follows the box both ways and ends up enabled again.
		blow.performClick();
		assertFalse(sensitivity.isEnabled());
		blow.performClick();
		assertTrue(sensitivity.isEnabled());

		sound.performClick();
		seekBar(settings, R.id.seekBar_amount_of_smoke).setProgress(30);
		// Done only has to finish the activity. The store is read after pause, the step that
		// leaves the screen here.
		settings.get().findViewById(R.id.button_done).performClick();
		assertTrue(settings.get().isFinishing());
		settings.pause();
		// The click flipped soundEnabled from false to true, saved under soundMute. Sensitivity
		// was not touched and comes back as 50.
		assertTrue(prefs.getBoolean("virtualweed.soundMute", false));
		assertTrue(prefs.getBoolean("virtualweed.blowEnable", false));
		assertEquals(50, prefs.getInt("virtualweed.voiceSensitive", 0));
		assertEquals(30, prefs.getInt("virtualweed.smokeAmount", 0));
	}

	@Test
	public void sensitivityMapsToTheBarAndBackClampedAtBothEnds() {
		prefs.edit().putInt("virtualweed.voiceSensitive", 10).commit();
		ActivityController<SettingsActivity> settings = openFromMenu();
		// A stored 10 lies below the bar's range and shows as 0.
		assertEquals(0, seekBar(settings, R.id.seekBar1).getProgress());
		settings.pause();
		// Pausing without touching the bar still saves it, so 10 comes back as 20, the value that
		// bar 0 stands for.
		assertEquals(20, prefs.getInt("virtualweed.voiceSensitive", 0));

		prefs.edit().putInt("virtualweed.voiceSensitive", 95).commit();
		// A second menu and settings screen are opened within the same test; the first settings
		// screen is left paused.
		settings = openFromMenu();
		assertEquals(100, seekBar(settings, R.id.seekBar1).getProgress());
		settings.pause();
		assertEquals(80, prefs.getInt("virtualweed.voiceSensitive", 0));
	}
}
