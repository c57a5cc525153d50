/*
 * Stand-in for the StartApp ads SDK, which can't be had here: no splash ad is shown.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

/**
 * showSplash ignores all three arguments and returns at once.
 */
public class StartAppAd
{
	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config)
	{
	}
}
