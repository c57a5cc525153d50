/*
 * Stand-in for the leonids particle library, which no registry serves: a small working
 * replacement. Particle is one particle; it moves, turns, scales and fades.
 */
package com.plattysoft.leonids;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class Particle
{
	/**
	 * Fade of every particle while fadeDuration > 0: alpha fadeStartAlpha up to age fadeStartTime
	 * ms, alpha fadeEndAlpha from age fadeEndTime ms, linear in between; fadeDuration =
	 * fadeEndTime - fadeStartTime and fadeAlphaChange = fadeEndAlpha - fadeStartAlpha.
	 */
	public static int fadeStartAlpha, fadeEndAlpha, fadeStartTime, fadeEndTime, fadeDuration, fadeAlphaChange;

	private final long birth;
	private final long timeToLive;
	private final float startX, startY, speedX, speedY, accelerationX, accelerationY;
	private final float rotationSpeed;
	private final float startScale, endScale;
	private final long scaleDuration;
	private float positionX, positionY, rotation, scale;
	private int alpha = 255;

	Particle(long birth, long timeToLive, float startX, float startY, float speedX, float speedY, float accelerationX,
			float accelerationY, float rotationSpeed, float startScale, float endScale, long scaleDuration)
	{
		this.birth = birth;
		this.timeToLive = timeToLive;
		this.startX = startX;
		this.startY = startY;
		this.speedX = speedX;
		this.speedY = speedY;
		this.accelerationX = accelerationX;
		this.accelerationY = accelerationY;
		this.rotationSpeed = rotationSpeed;
		this.startScale = startScale;
		this.endScale = endScale;
		this.scaleDuration = scaleDuration;
		update(birth);
	}

	/** Moves the particle to its state at the time now; false once it has lived its time. */
	boolean update(long now)
	{
		long age = now - birth;
		if (age >= timeToLive)
			return false;
		positionX = startX + speedX * age + accelerationX * age * age / 2;
		positionY = startY + speedY * age + accelerationY * age * age / 2;
		rotation = rotationSpeed * age / 1000f;
		scale = age < scaleDuration ? startScale + (endScale - startScale) * age / scaleDuration : endScale;
		if (fadeDuration > 0)
			alpha = age <= fadeStartTime ? fadeStartAlpha : age >= fadeEndTime ? fadeEndAlpha
					: fadeStartAlpha + (int) (fadeAlphaChange * (age - fadeStartTime) / fadeDuration);
		return true;
	}

	void draw(Canvas canvas, Drawable drawable)
	{
		int halfWidth = (int) (drawable.getIntrinsicWidth() * scale / 2);
		int halfHeight = (int) (drawable.getIntrinsicHeight() * scale / 2);
		canvas.save();
		canvas.rotate(rotation, positionX, positionY);
		drawable.setBounds((int) positionX - halfWidth, (int) positionY - halfHeight, (int) positionX + halfWidth,
				(int) positionY + halfHeight);
		drawable.setAlpha(alpha);
		drawable.draw(canvas);
		canvas.restore();
	}
}
