/*
 * Stand-in for the StartApp ads SDK, which can't be had here: nothing to set up.
 */
package com.startapp.android.publish;

import android.app.Activity;

/**
 * init ignores its arguments and starts nothing.
 */
public class StartAppSDK
{
	public static void init(Activity activity, String appId, boolean returnAds)
	{
	}
}
