/*
 * Checks that AppPreferences writes each field to its own key in the SHARED_VIRTUAL_WEED store and
 * reads each one back. It also checks that loading from a store with none of those keys gives the
 * defaults. Robolectric gives every test a fresh application, so the store starts empty in each
 * test.
 */
package com.zenrarix.virtualweedsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	private final SharedPreferences store = RuntimeEnvironment.getApplication()
			.getSharedPreferences("SHARED_VIRTUAL_WEED", 0);

	@Test
	public void savesAndLoadsEveryFieldUnderItsKey() {
		AppPreferences saved = new AppPreferences();
		saved.soundEnabled = false;
		saved.blowEnable = true;
		saved.rated = true;
		saved.lastTimeAd = 11;
		saved.firstTimeRun = false;
		saved.appRatedTime = 22;
		saved.voiceSensitivity = 33;
		saved.smokeAmount = 44;
		// save is handed only the editor, yet the reads right below already see the values, so
		// save writes them through that editor itself.
		saved.save(store.edit());

		// The key named soundMute holds soundEnabled as it is, not inverted: false was saved, and
		// false is read even with a default of true.
		assertFalse(store.getBoolean("virtualweed.soundMute", true));
		assertTrue(store.getBoolean("virtualweed.blowEnable", false));
		assertTrue(store.getBoolean("virtualweed.rated", false));
		// lastTimeAd and appRatedTime are stored as longs, and sensitivity and smoke amount as
		// ints; reading a key with the other getter would throw ClassCastException.
		assertEquals(11, store.getLong("virtualweed.Lighter.lastTimeAd", 0));
		assertFalse(store.getBoolean("virtualweed.Lighter.firstTimeRun", true));
		assertEquals(22, store.getLong("virtualweed.Lighter.appRatedTime", 0));
		assertEquals(33, store.getInt("virtualweed.voiceSensitive", 0));
		assertEquals(44, store.getInt("virtualweed.smokeAmount", 0));

		AppPreferences loaded = new AppPreferences();
		loaded.load(store);
		assertFalse(loaded.soundEnabled);
		assertTrue(loaded.blowEnable);
		assertTrue(loaded.rated);
		assertEquals(11, loaded.lastTimeAd);
		assertFalse(loaded.firstTimeRun);
		assertEquals(22, loaded.appRatedTime);
		assertEquals(33, loaded.voiceSensitivity);
		assertEquals(44, loaded.smokeAmount);
	}

	@Test
	public void loadsTheDefaultsFromAnEmptyStore() {
		// The fields whose defaults are true or non-zero are first set away from those defaults,
		// so each assert below proves that load wrote the field.
		AppPreferences loaded = new AppPreferences();
		loaded.soundEnabled = false;
		loaded.voiceSensitivity = 0;
		loaded.smokeAmount = 0;
		loaded.firstTimeRun = false;
		loaded.load(store);
		assertTrue(loaded.soundEnabled);
		assertFalse(loaded.blowEnable);
		assertFalse(loaded.rated);
		assertEquals(0, loaded.lastTimeAd);
		assertTrue(loaded.firstTimeRun);
		assertEquals(0, loaded.appRatedTime);
		assertEquals(50, loaded.voiceSensitivity);
		assertEquals(25, loaded.smokeAmount);
	}
}
