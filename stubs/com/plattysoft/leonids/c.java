/*
 * Stand-in for the particle library that the app calls by its shrunken names, which no registry
 * serves: a small working replacement. c is a particle system: it emits particles showing one
 * drawable from a rectangle into a ParticleField and ticks them on the main looper.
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

public class c
{
	private static final long TICK = 33;

	/** The drawable's height. */
	public int h;
	/** The emitter's left, right, top and bottom; a new particle starts at a random point inside. */
	public volatile int b_3, c_3, d, e;
	/** True while emitting. */
	public volatile boolean j;

	private final Activity activity;
	private final int maxParticles;
	private final Drawable drawable;
	private final long timeToLive;
	private final ArrayList<b> particles = new ArrayList<b>();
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
			if (j)
			{
				pending += particlesPerSecond * (now - lastTick) / 1000f;
				for (; pending >= 1; pending--)
					if (particles.size() < maxParticles)
						emit(now);
			}
			lastTick = now;
			for (Iterator<b> it = particles.iterator(); it.hasNext();)
				if (!it.next().update(now))
					it.remove();
			field.invalidate();
			if (j || !particles.isEmpty())
				handler.postDelayed(this, TICK);
			else
			{
				ticking = false;
				field.systems.remove(c.this);
			}
		}
	};

	public c(Activity activity, int maxParticles, Drawable drawable, long timeToLive)
	{
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.drawable = drawable;
		this.timeToLive = timeToLive;
		h = drawable.getIntrinsicHeight();
	}

	/** Rotation speed range in degrees a second. */
	public c a(int minRotation, int maxRotation)
	{
		this.minRotation = minRotation;
		this.maxRotation = maxRotation;
		return this;
	}

	/** Speed in px a ms, in a direction in degrees: 0 to the right, 90 down. */
	public c a(float speed, int minAngle, int maxAngle)
	{
		this.speed = speed;
		minSpeedAngle = minAngle;
		maxSpeedAngle = maxAngle;
		return this;
	}

	/** Acceleration in px a ms squared, in a direction in degrees. */
	public void b(float acceleration, int minAngle, int maxAngle)
	{
		this.acceleration = acceleration;
		minAccelerationAngle = minAngle;
		maxAccelerationAngle = maxAngle;
	}

	/** A new particle's scale, picked in [minScale, maxScale], moves to endScale over duration ms. */
	public void a(float minScale, float maxScale, float endScale, long duration)
	{
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.endScale = endScale;
		scaleDuration = duration;
	}

	public void a(int particlesPerSecond)
	{
		this.particlesPerSecond = particlesPerSecond;
	}

	/** Starts emitting into a new field laid over the activity's content. */
	public void a()
	{
		if (j)
			return;
		ParticleField overlay = new ParticleField(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		a(overlay);
	}

	/** Starts emitting into the field. */
	public void a(ParticleField field)
	{
		if (j)
			return;
		this.field = field;
		if (!field.systems.contains(this))
			field.systems.add(this);
		j = true;
		if (!ticking)
		{
			ticking = true;
			lastTick = SystemClock.uptimeMillis();
			handler.postDelayed(tick, TICK);
		}
	}

	/** Stops emitting; the live particles fade out as usual. */
	public void b()
	{
		j = false;
	}

	int right()
	{
		return c_3;
	}

	int top()
	{
		return d;
	}

	private void emit(long now)
	{
		double speedAngle = Math.toRadians(between(minSpeedAngle, maxSpeedAngle));
		double accelerationAngle = Math.toRadians(between(minAccelerationAngle, maxAccelerationAngle));
		particles.add(new b(now, timeToLive, between(b_3, right()), between(top(), e),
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
		for (b particle : particles)
			particle.draw(canvas, drawable);
	}
}
