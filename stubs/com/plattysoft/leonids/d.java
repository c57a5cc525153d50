/*
 * Stand-in for the particle library that the app calls by its shrunken names, which no registry
 * serves: a small working replacement. d is the particle system of c for API < 11, with its
 * emitter's right edge in c and its top in d_3.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class d extends c
{
	public volatile int c, d_3;

	public d(Activity activity, int maxParticles, Drawable drawable, long timeToLive)
	{
		super(activity, maxParticles, drawable, timeToLive);
	}

	@Override
	public d a(int minRotation, int maxRotation)
	{
		super.a(minRotation, maxRotation);
		return this;
	}

	@Override
	public d a(float speed, int minAngle, int maxAngle)
	{
		super.a(speed, minAngle, maxAngle);
		return this;
	}

	@Override
	int right()
	{
		return c;
	}

	@Override
	int top()
	{
		return d_3;
	}
}
