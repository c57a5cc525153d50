/*
 * Stand-in for the leonids particle library, which no registry serves: a small working
 * replacement. ParticleField is the view that draws the live particles of the systems emitting
 * into it.
 */
package com.plattysoft.leonids;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ParticleField extends View
{
	final ArrayList<ParticleSystem> systems = new ArrayList<ParticleSystem>();

	public ParticleField(Context context)
	{
		super(context);
	}

	public ParticleField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (ParticleSystem system : systems)
			system.draw(canvas);
	}
}
