/*
 * Stand-in for the leonids particle library, which no registry serves: a small working
 * replacement. LegacyParticleSystem is the ParticleSystem that the app uses below API 11.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class LegacyParticleSystem extends ParticleSystem
{
	public LegacyParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive)
	{
		super(activity, maxParticles, drawable, timeToLive);
	}

	@Override
	public LegacyParticleSystem setRotationSpeedRange(int minRotation, int maxRotation)
	{
		super.setRotationSpeedRange(minRotation, maxRotation);
		return this;
	}

	@Override
	public LegacyParticleSystem setSpeedAndAngleRange(float speed, int minAngle, int maxAngle)
	{
		super.setSpeedAndAngleRange(speed, minAngle, maxAngle);
		return this;
	}
}
