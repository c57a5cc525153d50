/*
 * Stand-in for the StartApp ads SDK, which can't be had here: the settings of a splash ad that
 * is never shown.
 */
package com.startapp.android.publish.splash;

/**
 * The setters discard their values and only return this for chaining.
 */
public class SplashConfig
{
	public enum Theme
	{
		SKY
	}

	public enum Orientation
	{
		PORTRAIT
	}

	public SplashConfig setTheme(Theme theme)
	{
		return this;
	}

	public SplashConfig setLogo(int logo)
	{
		return this;
	}

	public SplashConfig setOrientation(Orientation orientation)
	{
		return this;
	}
}
