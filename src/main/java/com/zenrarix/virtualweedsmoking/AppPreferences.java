/*
 * Holds the user's settings and some app state in public fields with default values, and copies
 * them to and from SharedPreferences under fixed keys. load reads every field and save writes
 * every field back, and the caller passes in the preferences file or its editor.
 */
package com.zenrarix.virtualweedsmoking;

import android.content.SharedPreferences;

public final class AppPreferences
{
    public boolean soundEnabled = true;
	public boolean blowEnable = false;
	public boolean rated = false;
	public long lastTimeAd = 0;
	public boolean firstTimeRun = true;
	public long appRatedTime = 0;

	public int voiceSensitivity = 50; // blow detection noise level in percents
	public int smokeAmount = 25; // amount of smoke generated when joint is smoked

	/**
	 * Returns true in every case. A key that has not been stored yet gives the same default as the
	 * field's initializer, so a first run sees those defaults.
	 */
	public boolean load(SharedPreferences settings) {
		// True means the sounds play; the stored key keeps its older name "soundMute".
		soundEnabled = settings.getBoolean("virtualweed.soundMute", true);
		voiceSensitivity = settings.getInt("virtualweed.voiceSensitive", 50);
		smokeAmount = settings.getInt("virtualweed.smokeAmount", 25);
		blowEnable = settings.getBoolean("virtualweed.blowEnable", false);
		rated = settings.getBoolean("virtualweed.rated", false);
		lastTimeAd = settings.getLong("virtualweed.Lighter.lastTimeAd", 0);
		firstTimeRun = settings.getBoolean("virtualweed.Lighter.firstTimeRun", true);
		appRatedTime = settings.getLong("virtualweed.Lighter.appRatedTime", 0);				
		return true;
    }
		
	/**
	 * Each field goes to the key that load reads it from. commit writes synchronously before it
	 * returns.
	 */
	public void save(SharedPreferences.Editor editor) {
		editor.putBoolean("virtualweed.soundMute", soundEnabled);
		editor.putInt("virtualweed.voiceSensitive", voiceSensitivity);
		editor.putBoolean("virtualweed.blowEnable", blowEnable);
		editor.putInt("virtualweed.smokeAmount", smokeAmount);
		editor.putBoolean("virtualweed.rated", rated);
		editor.putLong("virtualweed.Lighter.lastTimeAd", lastTimeAd);
		editor.putBoolean("virtualweed.Lighter.firstTimeRun", firstTimeRun);
		editor.putLong("virtualweed.Lighter.appRatedTime", appRatedTime);
		editor.commit();
    }
}
