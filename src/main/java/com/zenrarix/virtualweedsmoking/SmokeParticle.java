package com.zenrarix.virtualweedsmoking;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * A single particle drawn as a fading line moving away from its origin
 */
public final class SmokeParticle {
	private static final int[] COLORS = new int[] {
		0xFFFFD800, 0xFFFFA100, 0xFFFF7B00, 0xFFFFFA00, 0xFFF2FF00, 0xFFFF7800, 0xFFFFE875
	};
	
	float originX, originY;
	double angle;      // in radians
	Paint paint;
	int speed;
	float trailLength;
	int lifetime;
    
	// Long.MIN_VALUE marks a particle that has not been drawn yet
    long startTime = Long.MIN_VALUE;

    public boolean finished = false;
    
	/**
	 * @param originX and originY are the starting point of the particle
	 * @param angle in degrees
	 * @param speed distance in pixels travelled during the particle's lifetime
	 */
	public SmokeParticle(int originX, int originY, int angle, int speed) {
		super();
		this.originX = originX;
		this.originY = originY;
		this.angle = Math.toRadians(angle);
		this.speed = speed;
		this.lifetime = 500;
		
		Random rnd = new Random();
		paint = new Paint();
		paint.setColor(COLORS[rnd.nextInt(COLORS.length)]);
		paint.setStrokeWidth(5);
		
		// The trail is 1 to 5 % of the travel distance, e.g. speed 400 gives 4 to 20 px.
		trailLength = ((rnd.nextInt(5) + 1) / 100f) * speed;
	}
	/**
	 * @param canvas the canvas to draw on
	 */
	public void draw(Canvas canvas) {
		// The clock starts at the first draw, not at construction.
		if (startTime == Long.MIN_VALUE)
			startTime = System.currentTimeMillis();
		long elapsedTime = System.currentTimeMillis() - startTime;
		float dist = (speed * elapsedTime) / (float) lifetime;
		int rgb = paint.getColor();
		// Alpha fades linearly over the lifetime and is capped at 254. With a lifetime of 500, at
		// 250 ms it is 255 - 127 = 128.
		int newAlpha = 255 - (int) (255L * elapsedTime / lifetime);
		if (newAlpha < 0)
			newAlpha = 0;
		else if (newAlpha > 254)
			newAlpha = 254;
		// Only the alpha byte changes; the colour bits stay as picked.
		rgb = (newAlpha << 24) | (rgb & 0x00ffffff);
		paint.setColor(rgb);
		// The head sits at dist along the angle, and the tail trails trailLength back toward the
		// origin.
		float startX = originX + (int) (dist * Math.cos(angle));
		float startY = originY + (int) (dist * Math.sin(angle));
		float stopX = originX + (int) ((dist - trailLength)* Math.cos(angle));
		float stopY = originY + (int) ((dist - trailLength)* Math.sin(angle));
		canvas.drawLine(startX, startY, stopX, stopY, paint);
		// The frame at or past the lifetime is still drawn, with alpha 0.
		if (elapsedTime >= lifetime)
			finished = true;
	}    
}
