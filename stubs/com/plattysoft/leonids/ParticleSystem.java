/*
 * Stand-in for the leonids particle library, which no registry serves: a small working
 * replacement. ParticleSystem emits particles showing one drawable from a rectangle into a
 * ParticleField and ticks them on the main looper.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ParticleSystem
{
	private static final long TICK = 33;

	/** The drawable's height. */
	public int drawableHeight;
	/** The emitter's left, right, top and bottom; a new particle starts at a random point inside. */
	public volatile int emitterLeft, emitterRight, emitterTop, emitterBottom;
	/** True while emitting. */
	public volatile boolean emitting;

	private final Activity activity;
	private final int maxParticles;
	private final Drawable drawable;
	private final long timeToLive;
	private final ArrayList<Particle> particles = new ArrayList<Particle>();
	private final Random random = new Random();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ParticleField field;
	private boolean ticking;
	private long lastTick;
	private float pending;

	// The settings that a particle takes at its birth
	private volatile int minRotation, maxRotation;
	private volatile float speed, acceleration;
	private volatile int minSpeedAngle, maxSpeedAngle, minAccelerationAngle, maxAccelerationAngle;
	private volatile float minScale = 1, maxScale = 1, endScale = 1;
	private volatile long scaleDuration;
	private volatile int particlesPerSecond;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			long now = SystemClock.uptimeMillis();
			if (emitting)
			{
				pending += particlesPerSecond * (now - lastTick) / 1000f;
				for (; pending >= 1; pending--)
					if (particles.size() < maxParticles)
						addParticle(now);
			}
			lastTick = now;
			for (Iterator<Particle> it = particles.iterator(); it.hasNext();)
				if (!it.next().update(now))
					it.remove();
			field.invalidate();
			if (emitting || !particles.isEmpty())
				handler.postDelayed(this, TICK);
			else
			{
				ticking = false;
				field.systems.remove(ParticleSystem.this);
			}
		}
	};

	public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive)
	{
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.drawable = drawable;
		this.timeToLive = timeToLive;
		drawableHeight = drawable.getIntrinsicHeight();
	}

	/** Rotation speed range in degrees a second. */
	public ParticleSystem setRotationSpeedRange(int minRotation, int maxRotation)
	{
		this.minRotation = minRotation;
		this.maxRotation = maxRotation;
		return this;
	}

	/** Speed in px a ms, in a direction in degrees: 0 to the right, 90 down. */
	public ParticleSystem setSpeedAndAngleRange(float speed, int minAngle, int maxAngle)
	{
		this.speed = speed;
		minSpeedAngle = minAngle;
		maxSpeedAngle = maxAngle;
		return this;
	}

	/** Acceleration in px a ms squared, in a direction in degrees. */
	public void setAccelerationAndAngleRange(float acceleration, int minAngle, int maxAngle)
	{
		this.acceleration = acceleration;
		minAccelerationAngle = minAngle;
		maxAccelerationAngle = maxAngle;
	}

	/** A new particle's scale, picked in [minScale, maxScale], moves to endScale over duration ms. */
	public void setScaleRange(float minScale, float maxScale, float endScale, long duration)
	{
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.endScale = endScale;
		scaleDuration = duration;
	}

	public void setParticlesPerSecond(int particlesPerSecond)
	{
		this.particlesPerSecond = particlesPerSecond;
	}

	/** Starts emitting into a new field laid over the activity's content. */
	public void emit()
	{
		if (emitting)
			return;
		ParticleField overlay = new ParticleField(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emit(overlay);
	}

	/** Starts emitting into the field. */
	public void emit(ParticleField field)
	{
		if (emitting)
			return;
		this.field = field;
		if (!field.systems.contains(this))
			field.systems.add(this);
		emitting = true;
		if (!ticking)
		{
			ticking = true;
			lastTick = SystemClock.uptimeMillis();
			handler.postDelayed(tick, TICK);
		}
	}

	/** Stops emitting; the live particles fade out as usual. */
	public void stopEmitting()
	{
		emitting = false;
	}

	private void addParticle(long now)
	{
		double speedAngle = Math.toRadians(between(minSpeedAngle, maxSpeedAngle));
		double accelerationAngle = Math.toRadians(between(minAccelerationAngle, maxAccelerationAngle));
		particles.add(new Particle(now, timeToLive, between(emitterLeft, emitterRight), between(emitterTop, emitterBottom),
				(float) (speed * Math.cos(speedAngle)), (float) (speed * Math.sin(speedAngle)),
				(float) (acceleration * Math.cos(accelerationAngle)), (float) (acceleration * Math.sin(accelerationAngle)),
				between(minRotation, maxRotation), between(minScale, maxScale), endScale, scaleDuration));
	}

	private float between(float min, float max)
	{
		return min + random.nextFloat() * (max - min);
	}

	void draw(Canvas canvas)
	{
		for (Particle particle : particles)
			particle.draw(canvas, drawable);
	}
}
