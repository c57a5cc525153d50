/*
 * Drives an interactive joint scene on a SurfaceView. A render thread draws a joint across the
 * right of the screen and a body image with a rotatable circle and a flame, and it advances the
 * state field through 0, 2, 3, 4 and 5. Dragging down from the circle starts inhaling and may
 * bring up the flame. Tilting the device until checkIgnition's tip test holds for 1.5 seconds
 * lights the joint, and the body then falls off screen while the joint keeps burning. Burn speed
 * follows microphone loudness, smoke direction follows filtered accelerometer gravity, and the
 * burnt length picks the joint picture, the smoke emitter and the smoke rate. onResume builds the
 * recorder, loads sounds and starts the thread; onPause saves settings, releases them and joins
 * the thread.
 */
package com.zenrarix.virtualweedsmoking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.zenrarix.virtualweedsmoking.promo.PromoHelper;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.plattysoft.leonids.LegacyParticleSystem;
import com.plattysoft.leonids.Particle;
import com.plattysoft.leonids.ParticleSystem;

import java.util.Random;
import java.util.Vector;

/**
 * Listens to the accelerometer for tilt, to the surface holder to start and stop the render thread
 * with the surface, and to the interstitial to record when an ad was shown and to leave after one
 * is dismissed.
 */
public class JointActivity extends Activity implements SensorEventListener, SurfaceHolder.Callback, MoPubInterstitial.InterstitialAdListener
{
	private AppPreferences settings;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private MediaRecorder recorder;
	Display display;
	Resources resources;
	ParticleSystem particleSystem;
	LegacyParticleSystem legacyParticleSystem;
	private SoundPool soundPool;
	private Bitmap jointBitmap;
	private Bitmap lightBitmap;
	private Bitmap bodyBitmap;
	private Bitmap circleBitmap;
	private Bitmap flameBitmap;
	/**
	 * Loudness ceiling for blowing. It starts at half the configured recorder amplitude and is
	 * only ever raised, to the loudest reading seen.
	 */
	private float maxAmplitude;
	/**
	 * Gain applied to each microphone reading: a percent over 100. onResume replaces the resource
	 * default with the saved voice sensitivity.
	 */
	private float noiseLevel;
	/**
	 * Unit vector of filtered gravity in screen axes, starting straight down at (0, 1). It is
	 * refreshed only once the joint is lit and is used to aim the smoke.
	 */
	private float[] gravityDirection;
	/**
	 * Pixels of joint length burnt per millisecond of frame time. initLayout derives min and max
	 * from the slowest and fastest durations, and burnRateRange is their difference.
	 */
	private float burnRate;
	private float maxBurnRate;
	private float minBurnRate;
	private float burnRateRange;
	/**
	 * Pixels burnt so far. Nothing here resets it, so after a pause the rebuilt layout picks the
	 * same joint frame again.
	 */
	private float burnedLength;
	private int cigaretteLength;
	private int cigaretteHeight;
	private int cigaretteX;
	private int cigaretteY;
	private int burnSoundId;
	private int lightSoundId;
	private int burnStreamId;
	private MoPubInterstitial interstitial;
	/**
	 * Base smoke rate for each level index, multiplied by particleRate before it reaches the
	 * particle system.
	 */
	public final int[] particlesPerSecond =
	{ 5, 5, 6, 6, 7, 7, 7, 6, 6, 6, 5, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9,
			9, 9, 9, 9, 9, 9, 8, 8, 7, 7, 6, 6, 5, 5, 4, 3, 2, 2, 1 };
	/**
	 * Entry i is 99 - i and names drawable joint_<value>. Level index 0, with nothing burnt, loads
	 * joint_99, and index 99 loads joint_0.
	 */
	public static final int[] descendingLevels = {99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 89, 88, 87, 86, 85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 73, 72, 71, 70, 69, 68, 67, 66, 65, 64, 63, 62, 61, 60, 59, 58, 57, 56, 55, 54, 53, 52, 51, 50, 49, 48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

	/**
	 * One row per level index. Columns 0 and 2 are left and width as fractions of cigaretteLength,
	 * and columns 1 and 3 are top and height as fractions of cigaretteHeight; together they give
	 * the smoke emitter rectangle.
	 */
	public static final float[][] burnPoints = {{0.00125f, 0.2857143f, 0.005f, 0.10989011f},
			{0.0025f, 0.18681319f, 0.00625f, 0.21978022f}, {0.0025f, 0.23076923f, 0.01f, 0.18681319f}, {0.00375f, 0.21978022f, 0.0175f, 0.2967033f}, {0.00625f, 0.25274727f, 0.0225f, 0.1978022f},
			{0.01375f, 0.30769232f, 0.0225f, 0.1978022f}, {0.02125f, 0.31868133f, 0.02375f, 0.20879121f}, {0.03125f, 0.32967034f, 0.0225f, 0.18681319f}, {0.0375f, 0.32967034f, 0.025f, 0.17582418f},
			{0.04375f, 0.35164836f, 0.0325f, 0.18681319f}, {0.05625f, 0.3846154f, 0.02875f, 0.18681319f}, {0.0625f, 0.37362638f, 0.02625f, 0.18681319f}, {0.07375f, 0.43956044f, 0.025f, 0.15384616f},
			{0.09125f, 0.17582418f, 0.02625f, 0.71428573f}, {0.105f, 0.12087912f, 0.02375f, 0.8021978f}, {0.11125f, 0.13186814f, 0.02875f, 0.8021978f}, {0.11875f, 0.12087912f, 0.03125f, 0.83516484f},
			{0.125f, 0.10989011f, 0.03125f, 0.8021978f}, {0.13375f, 0.12087912f, 0.0325f, 0.7802198f}, {0.14125f, 0.10989011f, 0.0325f, 0.8021978f}, {0.14625f, 0.12087912f, 0.0325f, 0.7692308f},
			{0.1525f, 0.16483517f, 0.035f, 0.6813187f}, {0.16375f, 0.15384616f, 0.03f, 0.74725276f}, {0.17125f, 0.14285715f, 0.0325f, 0.74725276f}, {0.18f, 0.15384616f, 0.03125f, 0.73626375f},
			{0.18625f, 0.15384616f, 0.03375f, 0.74725276f}, {0.19375f, 0.14285715f, 0.03375f, 0.74725276f}, {0.2025f, 0.17582418f, 0.03125f, 0.6923077f}, {0.2075f, 0.14285715f, 0.03375f, 0.6703297f},
			{0.215f, 0.15384616f, 0.035f, 0.7032967f}, {0.225f, 0.15384616f, 0.03f, 0.7032967f}, {0.23125f, 0.17582418f, 0.03f, 0.63736266f}, {0.23875f, 0.14285715f, 0.03f, 0.6923077f},
			{0.24625f, 0.18681319f, 0.03f, 0.61538464f}, {0.2575f, 0.15384616f, 0.02875f, 0.6923077f}, {0.26625f, 0.15384616f, 0.02875f, 0.71428573f}, {0.27625f, 0.15384616f, 0.02625f, 0.7032967f},
			{0.2825f, 0.17582418f, 0.02875f, 0.63736266f}, {0.28875f, 0.1978022f, 0.02875f, 0.6043956f}, {0.3f, 0.1978022f, 0.025f, 0.64835167f}, {0.30375f, 0.18681319f, 0.0325f, 0.61538464f},
			{0.31f, 0.18681319f, 0.0375f, 0.6043956f}, {0.31875f, 0.17582418f, 0.035f, 0.6593407f}, {0.33f, 0.26373628f, 0.075f, 0.6593407f}, {0.33625f, 0.23076923f, 0.02875f, 0.6043956f},
			{0.345f, 0.1978022f, 0.03f, 0.63736266f}, {0.355f, 0.21978022f, 0.02875f, 0.62637365f}, {0.36125f, 0.23076923f, 0.03125f, 0.5934066f}, {0.3675f, 0.1978022f, 0.0325f, 0.63736266f},
			{0.37875f, 0.21978022f, 0.02875f, 0.61538464f}, {0.385f, 0.17582418f, 0.03125f, 0.6813187f}, {0.3925f, 0.17582418f, 0.0325f, 0.64835167f}, {0.40375f, 0.17582418f, 0.02875f, 0.63736266f},
			{0.41f, 0.17582418f, 0.03375f, 0.6593407f}, {0.41875f, 0.20879121f, 0.0275f, 0.62637365f}, {0.4275f, 0.18681319f, 0.02625f, 0.64835167f}, {0.435f, 0.1978022f, 0.02875f, 0.64835167f},
			{0.44f, 0.16483517f, 0.02875f, 0.6703297f}, {0.44625f, 0.20879121f, 0.03125f, 0.6043956f}, {0.455f, 0.16483517f, 0.03125f, 0.63736266f}, {0.4625f, 0.18681319f, 0.03125f, 0.62637365f},
			{0.47125f, 0.17582418f, 0.03f, 0.63736266f}, {0.48f, 0.20879121f, 0.02875f, 0.5824176f}, {0.48625f, 0.21978022f, 0.025f, 0.5714286f}, {0.4925f, 0.20879121f, 0.03f, 0.5494506f},
			{0.5025f, 0.20879121f, 0.02875f, 0.5494506f}, {0.51375f, 0.23076923f, 0.025f, 0.5494506f}, {0.52125f, 0.21978022f, 0.02625f, 0.5604396f}, {0.5275f, 0.23076923f, 0.02625f, 0.52747256f},
			{0.53625f, 0.23076923f, 0.025f, 0.5494506f}, {0.5425f, 0.23076923f, 0.02875f, 0.51648355f}, {0.55125f, 0.20879121f, 0.0275f, 0.5714286f}, {0.56f, 0.21978022f, 0.02625f, 0.5604396f},
			{0.565f, 0.23076923f, 0.02625f, 0.4945055f}, {0.5725f, 0.20879121f, 0.02875f, 0.5494506f}, {0.58375f, 0.20879121f, 0.02625f, 0.53846157f}, {0.5925f, 0.1978022f, 0.02625f, 0.53846157f},
			{0.59875f, 0.21978022f, 0.025f, 0.50549453f}, {0.61125f, 0.21978022f, 0.025f, 0.53846157f}, {0.61875f, 0.21978022f, 0.02375f, 0.53846157f}, {0.6225f, 0.20879121f, 0.0275f, 0.5494506f},
			{0.63375f, 0.1978022f, 0.0275f, 0.5714286f}, {0.6425f, 0.1978022f, 0.025f, 0.5604396f}, {0.65f, 0.20879121f, 0.02625f, 0.52747256f}, {0.66125f, 0.24175824f, 0.02125f, 0.51648355f},
			{0.66625f, 0.21978022f, 0.025f, 0.53846157f}, {0.675f, 0.21978022f, 0.02375f, 0.5494506f}, {0.6825f, 0.23076923f, 0.02625f, 0.53846157f}, {0.68875f, 0.21978022f, 0.02625f, 0.5494506f},
			{0.69875f, 0.20879121f, 0.025f, 0.5714286f}, {0.70375f, 0.26373628f, 0.02375f, 0.47252747f}, {0.715f, 0.24175824f, 0.0225f, 0.51648355f}, {0.7225f, 0.21978022f, 0.02375f, 0.52747256f},
			{0.73375f, 0.23076923f, 0.02125f, 0.5604396f}, {0.7425f, 0.20879121f, 0.02f, 0.6043956f}, {0.75f, 0.21978022f, 0.0175f, 0.5604396f}, {0.7575f, 0.25274727f, 0.0175f, 0.50549453f},
			{0.7675f, 0.23076923f, 0.0175f, 0.5494506f}, {0.7775f, 0.2747253f, 0.01375f, 0.48351648f}, {0.78375f, 0.30769232f, 0.005f, 0.43956044f}};
	private final int initialCount = 1;
	public boolean paused = false;
	/**
	 * tiltX and targetStretch are targets written by the sensor callback; drawBody moves sway and
	 * flameStretch toward them one step per frame.
	 */
	float tiltX;
	double targetStretch;
	/**
	 * Written by the surface callbacks and read by the render thread. While it is false, touches
	 * are ignored and the loop draws nothing.
	 */
	private volatile boolean surfaceReady = false;
	Thread renderThread;
	float[] gravity;
	private boolean isInhaling = false;
	/**
	 * Accumulated vertical drag in pixels, used directly as the circle's rotation in degrees.
	 */
	int swipeOffset = 0;
	int sway = 0;
	double flameScale = 1.0;
	double flameStretch = 1.0;
	long dropStartTime;
	int dropStartTop;
	int bodyLeft;
	int bodyTop;
	int bodyWidth;
	int bodyHeight;
	int emberX;
	int emberY;
	int emberSize;
	int screenWidth;
	int screenHeight;
	Random random = new Random();
	/**
	 * Scene phase: 0 before the flame, 2 flame shown, 3 lit, 4 body dropping, 5 body gone. These
	 * are the only values assigned.
	 */
	private int state = 0;
	/**
	 * -1 until the first joint frame is chosen, so the first updateBurnFrame call always loads a
	 * picture.
	 */
	private int levelIndex = -1;
	/**
	 * tipPosition is the joint's left end at ember height. mappedTip is that point after only the
	 * flame's current rotation, compared in checkIgnition.
	 */
	private float[] tipPosition = new float[2];
	private float[] mappedTip = new float[2];
	private boolean burnSoundPlaying = false;
	int touchX;
	int touchY;
	/**
	 * Forces one state-5 frame even when the joint picture has not changed. onResume sets it once
	 * the joint is lit so the new surface gets drawn.
	 */
	boolean redrawRequested = false;
	Paint paint;
	Rect touchArea;
	/**
	 * particleSpread and particleGravity are scaled in onCreate by the shorter screen side over
	 * 1080; particleRate comes from the smoke amount setting.
	 */
	float particleRate = 1.0f;
	float particleGravity = 3.e-005f;
	float particleSpread = 0.05f;
	/**
	 * The handler is built when the activity is constructed on the UI thread, so message 1, sent
	 * from the render thread when the joint burns out, is handled there. It shows the ad if one is
	 * loaded and more than 45 seconds have passed since the last one shown, otherwise it opens the
	 * menu.
	 */
	Handler handler = new Handler(new Handler.Callback()
	{

		@Override
		public final boolean handleMessage(final Message msg)
		{
			switch (msg.what) 
			{
			case 1:
				if (interstitial.isReady() && System.currentTimeMillis() - settings.lastTimeAd > 45000L)
					interstitial.show();
				else
					openMenu();
				break;
			}

			return false;
		}

	});
	/**
	 * Ends the render loop and blocks a second end message. It is set when burning completes or
	 * settings open, and cleared in onResume.
	 */
	volatile boolean finishing = false;
	private boolean interstitialRequested = false;
	private long lastSettingsClick = 0;
	volatile boolean running = true;
	boolean layoutReady = false;
	long lastAmplitudeTime = 0;
	long lastFrameTime = 0;
	/**
	 * -1 means the flame tip is not currently held in the ignition position.
	 */
	long holdStartTime = -1;
	/**
	 * Set only on ignition; startDrop and checkRateDialog measure their delays from it.
	 */
	long lastStateChange = 0;
	/**
	 * Lets updateDrop see the body below the screen on one frame before it moves to state 5 on a
	 * later one.
	 */
	private boolean firstDrop = true;
	
	//Matrices
	Matrix bodyMatrix = new Matrix();
	Matrix circleMatrix = new Matrix();
	Matrix flameMatrix = new Matrix();
	
	//Sparks
	Vector<SmokeParticle> sparks = new Vector<SmokeParticle>();
	long lastSparkTime = 0;
	boolean touchActive = false;
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.joint_layout);
		// Volume keys adjust the music stream, which the SoundPool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.resources = this.getResources();

		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		if (this.settings == null)
			this.settings = new AppPreferences();
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		this.display = wm.getDefaultDisplay();
		this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Half of the resource value; for example 32000 gives a starting ceiling of 16000.
		maxAmplitude = this.resources.getInteger(R.integer.recorder_max_amplitude) >> 1;
		noiseLevel = this.resources.getInteger(R.integer.noise_detection_level_percent_default) / 100.f;
		gravityDirection = new float[] { 0f, 1f };
		
		// Use a size-dependent dusty-puff graphic
		
		// Determine width and height of display
		int width, height;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2  )
		{
			// New pleasant way to get a display size
			WindowManager wm2 = getWindowManager();
			Point size = new Point();
			wm2.getDefaultDisplay().getSize( size );
			width = size.x;
			height = size.y;
		}
		else
		{
			// Deprecated way to get a display size
			WindowManager wm2 = getWindowManager();
			Display d = wm2.getDefaultDisplay();
			width = d.getWidth();
			height = d.getHeight();
		}
		
		// Determine modifier
		int modifier;
		// Sizes the smoke puff from the shorter side. A 1280x720 screen gives (int)(720 *
		// 0.237037) = 170 px, and f = 720/1080 ≈ 0.667 cuts spread and gravity by a third.
		if(height < width)
		{
			modifier = (int)(height*0.237037037037037);
			float f = height/1080.0f;
            
			particleSpread*=f;
			particleGravity*=f;
				    
		}
		else
		{
			modifier = (int)(width*0.237037037037037);
			float f = width/1080.0f;
            
			particleSpread*=f;
			particleGravity*=f;
		}

        Bitmap particle = BitmapFactory.decodeResource(getResources(), R.drawable.dust);
        Bitmap scaledParticle = Bitmap.createScaledBitmap(particle, modifier, modifier, false);
        Drawable d = new BitmapDrawable(this.resources,scaledParticle) ;
        
	    
	    // Below Honeycomb only the legacy system is built. Every later use repeats this SDK check,
	    // so each path touches only the field that exists.
	    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
		{
	    	legacyParticleSystem = new LegacyParticleSystem( this, 200, d, 4000L )
	    		.setRotationSpeedRange( -50, 50 );
         	// Particles fade from alpha 255 to 0 between 1000 and 4000 ms, giving fadeDuration
         	// 3000 and fadeAlphaChange -255. These are static fields on Particle.
         	Particle.fadeStartAlpha = 255;
         	Particle.fadeEndAlpha = 0;
         	Particle.fadeStartTime = 1000;
         	Particle.fadeEndTime = 4000;
         	Particle.fadeDuration = Particle.fadeEndTime - Particle.fadeStartTime;
         	Particle.fadeAlphaChange = Particle.fadeEndAlpha - Particle.fadeStartAlpha;
		}
		else
		{
			particleSystem = new ParticleSystem (this, 200, d, 4000L)
    			.setRotationSpeedRange(-50, 50);
         	Particle.fadeStartAlpha = 255;
         	Particle.fadeEndAlpha = 0;
         	Particle.fadeStartTime = 1000;
         	Particle.fadeEndTime = 4000;
         	Particle.fadeDuration = Particle.fadeEndTime - Particle.fadeStartTime;
         	Particle.fadeAlphaChange = Particle.fadeEndAlpha - Particle.fadeStartAlpha;
		}
	    
	    paint = new Paint();
	    // This paint is used only for the flame, which is drawn slightly translucent.
	    paint.setAlpha(240);
		// At most two streams play at once: the looping burn sound and the light-up sound.
		this.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

		interstitial = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID");
		interstitial.setInterstitialAdListener(this);	
	}
	
	private void openMenu()
	{
		// CLEAR_TOP finishes whatever sits above an existing MenuActivity in the task, this
		// activity included.
		Intent intent = new Intent(JointActivity.this, MenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	@Override
	protected void onDestroy()
	{
		// The ad and the SoundPool are created once in onCreate, so they are released here rather
		// than in onPause.
		interstitial.destroy();
		this.soundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("Weed", "onResume");
		finishing = false;
		touchActive = false;

		// The recorder writes to /dev/null and is only polled for getMaxAmplitude. If any setup
		// step throws, it is released and left null, which turns off blowing until the next
		// resume.
		if (this.recorder == null)
		{
			try
			{
				this.recorder = new MediaRecorder();
				this.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
				this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				this.recorder.setOutputFile("/dev/null");
				this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				this.recorder.prepare();
				this.recorder.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("Weed", e.getClass().getName() + ":" + e.getMessage());
				if (recorder != null)
				{
					recorder.release();
					recorder = null;
				}
			}
		}

		// Sounds are reloaded on every resume because onPause unloads them.
		this.burnSoundId = this.soundPool.load(this, R.raw.sound_burning_marijuana, 1);
		this.lightSoundId = this.soundPool.load(this, R.raw.weed_lightup, 1);
		burnSoundPlaying = false;

		if (this.accelerometer != null)
			this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);

		// surfaceCreated also calls this; the null check on renderThread keeps it to one thread.
		this.startRendering();
		if (this.state >= 3)
			this.redrawRequested = true;
		
		this.settings.load(getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE));
		this.noiseLevel = this.settings.voiceSensitivity / 100f;
		
		// Set particles rates
		this.particleRate = 1.0f + (this.settings.smokeAmount - 25) * 0.01f;
		// Once lit, the saved smoke amount may have changed in settings, so the rate for the
		// current level is applied again.
		if(this.state>=3)
		{
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			{
				this.legacyParticleSystem.setParticlesPerSecond((int)(this.particlesPerSecond[this.levelIndex] * particleRate));	
			}
			else
			{
				this.particleSystem.setParticlesPerSecond((int)(this.particlesPerSecond[this.levelIndex] * particleRate));
			}
			Log.i("Weed", "Particles per second="+(int)(this.particlesPerSecond[this.levelIndex] * particleRate));
		}
	}

	@Override
	protected void onPause()
	{
		Log.i("Weed", "onPause");

		this.settings.save(getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE).edit());

		if (this.accelerometer != null)
			this.sensorManager.unregisterListener(this);

		// Stopping the stream before unloading leaves no looping burn sound behind, and
		// burnSoundPlaying is reset on resume to match.
		this.soundPool.stop(burnStreamId);
		this.soundPool.unload(burnSoundId);
		this.soundPool.unload(lightSoundId);

		if (this.recorder != null)
		{
			try
			{
				this.recorder.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Released even when stop throws, so the next resume builds a new recorder.
				this.recorder.release();
				this.recorder = null;
			}
		}

		// Joins the render thread before super.onPause, so no frame is drawn after the recorder
		// and sounds are gone.
		this.stopRendering();
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void onButtonSettings(View button)
	{
		// Taps within one second are ignored. Setting finishing stops the render loop until
		// onResume clears it.
		if (System.currentTimeMillis() - this.lastSettingsClick > 1000)
		{
			this.lastSettingsClick = System.currentTimeMillis();
			finishing = true;
			startActivity(new Intent(this, SettingsActivity.class));
		}
	}

	// Offers the rate dialog at most every five minutes, and not right after lighting
	private void checkRateDialog()
	{
		long now = System.currentTimeMillis();
		// For example, a joint lit 20 seconds ago with the last offer six minutes back passes; the
		// same timing 10 seconds after lighting does not.
		if (!this.settings.rated && now - this.settings.appRatedTime > 300000L && now - this.lastStateChange > 15000L)
		{
			// The time is stamped before the dialog is posted, so the render loop, which calls
			// this every lit frame, does not queue more dialogs.
			this.settings.appRatedTime = System.currentTimeMillis();
			this.settings.save(getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE).edit());
			this.runOnUiThread(new Runnable()
			{
				@Override
				public final void run()
				{
					showDialog(1);
				}
			});
		}
	}

	// Blowing into the microphone speeds up burning
	private void updateAmplitude()
	{
		// Samples at most about every 100 ms, and the timer advances even when blowing is off.
		// Without a recorder, burnRate keeps its last value, minBurnRate after layout.
		if (this.recorder != null && System.currentTimeMillis() - this.lastAmplitudeTime > 100L)
		{
			this.lastAmplitudeTime = System.currentTimeMillis();
			if (this.settings.blowEnable)
			{
				try
				{
					float amplitude = this.recorder.getMaxAmplitude();
					if (amplitude > this.maxAmplitude)
						this.maxAmplitude = amplitude;
					// With a ceiling of 16000 and gain 0.5, a reading of 8000 gives level 4000 and
					// a rate of min + 0.25 * range. Louder input caps at the max rate.
					float level = amplitude * this.noiseLevel;
					if (level > this.maxAmplitude)
						level = this.maxAmplitude;
					this.burnRate = level * this.burnRateRange / this.maxAmplitude + this.minBurnRate;
				}
				catch (Exception e)
				{
					Log.i("Weed", "RecordAudio=" + e.getMessage());
				}
			}
		}
	}

	private void updateBurning()
	{
		long now = System.currentTimeMillis();
		// The first frame after a reset yields a delta of 0, so nothing burns on it.
		if (this.lastFrameTime == 0L)
			this.lastFrameTime = now;
		int delta = (int) (now - this.lastFrameTime);
		this.lastFrameTime = now;
		// The clamp to 0..500 ms keeps a clock jump or a long stall from burning a large piece in
		// one step.
		if (delta < 0)
			delta = 0;
		else if (delta > 500)
			delta = 500;

		// For example, 16 ms at 0.1 px/ms adds 1.6 px.
		this.burnedLength = delta * this.burnRate + this.burnedLength;
		// Checking finishing stops the end message being sent again on the frames that still run
		// before the loop exits.
		if (this.burnedLength >= this.cigaretteLength && !this.finishing)
		{
			this.finishing = true;
			this.handler.sendEmptyMessage(1);
		}

		// 0 at the slowest rate and 1 at the fastest. Above 0.5 the looping burn sound starts, and
		// at or below it the sound stops.
		float intensity = (this.burnRate - this.minBurnRate) / this.burnRateRange;
		if (this.settings.soundEnabled)
		{
			try
			{
				if (intensity > 0.5)
				{
					if (!this.burnSoundPlaying)
					{
						this.burnStreamId = this.soundPool.play(this.burnSoundId, 1, 1, 1, -1, 1);
						this.burnSoundPlaying = true;
					}
				}
				else if (this.burnSoundPlaying)
				{
					this.soundPool.stop(this.burnStreamId);
					this.burnSoundPlaying = false;
				}
			}
			catch (Exception e)
			{
			}
		}

		// Smoke rises against gravity, with a little random spread
		int angle = (int) Math.toDegrees(Math.atan2(this.gravityDirection[1], -this.gravityDirection[0]) + Math.PI);
		int minAngle = Math.max(0, angle - this.random.nextInt(10));
		int maxAngle = Math.min(360, angle + this.random.nextInt(10));
		// Particles grow from 0.23 to between 1.0 and 1.6 over 3000 ms, larger when burning
		// faster.
		float speedFactor = 0.6f * intensity;
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
		{
			// The call in the Runnable runs on the UI thread, and until emitting is true the
			// settings below are skipped for the frame.
			if (!this.legacyParticleSystem.emitting)
			{
				this.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						legacyParticleSystem.emit();
					}
				});
			}
			if (this.legacyParticleSystem.emitting)
			{
				this.legacyParticleSystem.setSpeedAndAngleRange(this.particleSpread, minAngle, maxAngle);
				this.legacyParticleSystem.setAccelerationAndAngleRange(this.particleGravity, minAngle, maxAngle);
				this.legacyParticleSystem.setScaleRange(0.23f, 0.23f, 1.0f + speedFactor, 3000L);
			}
		}
		else
		{
			if (!this.particleSystem.emitting)
			{
				this.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						particleSystem.emit();
					}
				});
			}
			if (this.particleSystem.emitting)
			{
				this.particleSystem.setSpeedAndAngleRange(this.particleSpread, minAngle, maxAngle);
				this.particleSystem.setAccelerationAndAngleRange(this.particleGravity, minAngle, maxAngle);
				this.particleSystem.setScaleRange(0.23f, 0.23f, 1.0f + speedFactor, 3000L);
			}
		}
	}

	// Starting burning layout initialization
	private void initLayout(Canvas canvas)
	{
		// Sizes come from the canvas, so this runs on the first frame after each stopRendering,
		// which clears layoutReady.
		if (!this.layoutReady)
		{
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();

			// Resize body
			bodyWidth = (int) (screenWidth * 0.35);
			// Keeps the 0.5453 aspect ratio and shrinks the width in 10 px steps until the height
			// is at most 30% of the screen. On 1920x1080 this gives 672x366 first and ends at
			// 592x322.
			bodyHeight = (int) (bodyWidth * 0.5453);

			while (bodyHeight > (screenHeight * 0.3))
			{
				bodyWidth -= 10;
				bodyHeight = (int) (bodyWidth * 0.5453);
			}

			bodyBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.body), bodyWidth, bodyHeight, false);

			// Define cigarette size and position
			this.cigaretteLength = (int) (screenWidth * 0.75);
			this.cigaretteHeight = (int) (this.cigaretteLength * 0.1354166);

			this.cigaretteX = screenWidth - this.cigaretteLength;
			this.cigaretteY = (screenHeight - this.cigaretteHeight) / 2;

			// The body is centred on the joint's left end and rests on the bottom edge; on
			// 1920x1080 it is at (184, 758).
			bodyLeft = cigaretteX - bodyWidth / 2;
			bodyTop = screenHeight - bodyHeight;

			this.tipPosition[0] = this.cigaretteX;
			this.tipPosition[1] = (int) (this.cigaretteY + 0.3516483516483516 * this.cigaretteHeight);

			this.flameBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.flame2), (int) (this.bodyWidth * 0.483695),
					(int) (this.bodyHeight * 2.552738), false);

			this.circleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.circle), (int) (this.bodyWidth * 0.2635869),
					(int) (this.bodyWidth * 0.2635869), false);
			this.lightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.light), (int) (this.bodyWidth * 1.7758152),
					(int) (this.bodyWidth * 1.7758152), false);
			
			// Called once cigaretteLength is known. It picks the frame for the current
			// burnedLength, and its first call also requests the ad, since the level index is 0
			// then. The following lines reset burnRate to the minimum on every rebuild.
			this.updateBurnFrame();
			this.maxBurnRate = (float) this.cigaretteLength / this.resources.getInteger(R.integer.cigarette_burning_duration_fastest);
			this.minBurnRate = (float) this.cigaretteLength / this.resources.getInteger(R.integer.cigarette_burning_duration_slowest);
			this.burnRateRange = (this.maxBurnRate - this.minBurnRate);
			this.burnRate = this.minBurnRate;
			
			// The area around the circle's centre reaches half the circle's width to the left, its
			// full width to the right, its full height above and half below.
			touchArea = new Rect((int)(this.bodyLeft+this.bodyWidth*0.7486413-this.circleBitmap.getWidth()/2),
					(int)(this.bodyTop+this.bodyHeight*0.3521594-this.circleBitmap.getHeight()),
					(int)(this.bodyLeft+this.bodyWidth*0.7486413+this.circleBitmap.getWidth()),
					(int)(this.bodyTop+this.bodyHeight*0.3521594+this.circleBitmap.getHeight()/2));

			// Ember coordinates are relative to the body, because drawBody translates the canvas
			// to bodyLeft and bodyTop.
			this.emberX = (int)(this.bodyWidth * 0.752717);
			this.emberY = (int)(this.bodyHeight * 0.5847176);
			this.emberSize = (int)(this.bodyWidth * 0.53125);
			
			this.layoutReady = true;
		}
	}

	private void drawJoint(Canvas canvas)
	{
		if (jointBitmap != null)
		{
			canvas.drawBitmap(jointBitmap, this.cigaretteX, this.cigaretteY, null);
		}
	}

	// The joint lights once the flame tip has reached it for 1.5 seconds
	private void checkIgnition()
	{
		// The signed distance is zero or negative only when mappedTip's x is beyond tipPosition's
		// x, or the two points coincide. That is the test that starts or keeps the hold timer.
		double direction = this.mappedTip[0] > this.tipPosition[0] ? -1 : 1;
		double dxSquared = Math.pow(this.mappedTip[0] - this.tipPosition[0], 2.0);
		if (Math.sqrt(Math.pow(this.mappedTip[1] - this.tipPosition[1], 2.0) + dxSquared) * direction <= 0.0)
		{
			if (this.holdStartTime == -1L)
				this.holdStartTime = System.currentTimeMillis();
			// The tip must stay in position for more than 1500 ms; leaving it resets the timer.
			if (System.currentTimeMillis() - this.holdStartTime > 1500L)
			{
				this.state = 3;
				this.lastStateChange = System.currentTimeMillis();
			}
		}
		else
		{
			this.holdStartTime = -1L;
		}
	}

	private void startDrop()
	{
		// The drop starts on the first state-3 frame more than one second after ignition.
		if (System.currentTimeMillis() - this.lastStateChange > 1000L)
		{
			this.dropStartTime = System.currentTimeMillis();
			this.dropStartTop = this.bodyTop;
			this.state = 4;
		}
	}

	// The body falls off the screen with growing speed
	private void updateDrop()
	{
		// The fall grows with the square of elapsed time over 1500 ms. At 750 ms the body has
		// moved down a quarter of the screen height, and at 1500 ms a full screen height.
		float progress = (System.currentTimeMillis() - this.dropStartTime) / 1500.0f;
		this.bodyTop = (int) (progress * (this.screenHeight * progress) + this.dropStartTop);
		if (this.bodyTop >= this.screenHeight)
		{
			if (this.firstDrop)
				this.firstDrop = false;
			else
				this.state = 5;
		}
	}

	private void drawBody(Canvas canvas)
	{
		// Everything up to restore is drawn in body-local coordinates.
		canvas.save();
		canvas.translate(bodyLeft, bodyTop);
		if (isInhaling)
		{
			// Draw fire
			canvas.drawBitmap(lightBitmap, (int) (bodyWidth * -0.157608), (int) (bodyHeight * -1.00996677), null);
			// While inhaling, the glow is drawn and a spark is added every 50 ms or more, with a
			// third argument from -170 to -189.
			if( (System.currentTimeMillis() - lastSparkTime) > 50)
			{
				sparks.add(new SmokeParticle(emberX, emberY, -random.nextInt(20)-170, emberSize));
				lastSparkTime = System.currentTimeMillis();
			}
		}
		
		// Walking backwards lets finished sparks be removed by index without skipping the next
		// one.
		for(int x = sparks.size()-1;x >= 0;x--)
		{
			SmokeParticle sp = sparks.elementAt(x); 
			sp.draw(canvas);
			if(sp.finished)
				sparks.remove(x);
		}

		// Draw circle
		circleMatrix.reset();
		// The circle spins about its own centre by swipeOffset degrees, then moves to its spot on
		// the body.
		circleMatrix.postRotate(swipeOffset, circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2);
		circleMatrix.postTranslate((int) (bodyWidth * 0.7486413) - circleBitmap.getWidth() / 2,
				(int) (bodyHeight * 0.3521594) - circleBitmap.getHeight() / 2);
		canvas.drawBitmap(circleBitmap, circleMatrix, null);

		// Flame follows the device tilt step by step
		flameMatrix.reset();
		// sway moves one degree per frame toward tiltX and is held within ±13. flameStretch moves
		// 0.01 per frame toward targetStretch and is held within 0.7..1.0.
		if (sway > tiltX)
			sway--;
		else if (sway < tiltX)
			sway++;
		if (sway < -13)
			sway = -13;
		if (sway > 13)
			sway = 13;
		if (flameStretch > targetStretch)
			flameStretch -= 0.01;
		else if (flameStretch < targetStretch)
			flameStretch += 0.01;
		if (flameStretch > 1.0)
			flameStretch = 1.0;
		else if (flameStretch < 0.7)
			flameStretch = 0.7;

		// Draw flame
		float scaleX = (float) flameScale;
		float scaleY = (float) (flameScale * flameStretch);
		// The rotation pivots on the flame's bottom centre. mapPoints runs before the scale and
		// translate, so mappedTip reflects only the rotation.
		flameMatrix.postRotate(sway, flameBitmap.getWidth() / 2 * scaleX, flameBitmap.getHeight() * scaleY);
		flameMatrix.mapPoints(mappedTip, tipPosition);
		flameMatrix.postScale(scaleX, scaleY);
		flameMatrix.postTranslate((int) (bodyWidth * 0.442934) - (int) (scaleX * (flameBitmap.getWidth() / 2)),
				(int) (bodyHeight * 0.7475083) - (int) (scaleY * flameBitmap.getHeight()));
		if (state == 2 || state == 3)
		{
			canvas.drawBitmap(flameBitmap, flameMatrix, paint);
			// The next frame's scale is 0.90, 0.91 or 0.92, so the flame flickers.
			flameScale = random.nextInt(3) / 100.0 + 0.9;
		}

		// Skin texture
		canvas.drawBitmap(bodyBitmap, 0.0f, 0.0f, null);
		canvas.restore();
	}

	private boolean updateBurnFrame()
	{
		boolean regenerate = false;

		// On a 1440 px joint with 360 px burnt, the level index is 25, which loads joint_74.
		// Values are clamped to 0..99.
		int newLevelIndex = (int) (this.burnedLength * 100f / this.cigaretteLength);
		if (newLevelIndex < 0)
		{
			newLevelIndex = 0;
		}
		else if (newLevelIndex > (descendingLevels.length - 1))
			newLevelIndex = descendingLevels.length - 1;

		if (newLevelIndex != this.levelIndex || this.jointBitmap == null)
		{
			// The ad is loaded once per activity; level index 0 on the first call already meets
			// the threshold.
			if (newLevelIndex < 50 && !this.interstitialRequested)
			{
				this.interstitialRequested = true;
				this.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						interstitial.load();
					}
				});
			}
			this.levelIndex = newLevelIndex;
			int id = this.resources.getIdentifier("joint_" + descendingLevels[this.levelIndex], "drawable", this.getPackageName());
			this.jointBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, id), this.cigaretteLength, this.cigaretteHeight, false);
			// The emitter rectangle comes from this level's burnPoints row. Row 0 on a 1440 px
			// joint at x 480 starts at x 480 + (int)1.8 = 481.
			int leftOffset = this.cigaretteX + (int) (burnPoints[this.levelIndex][0] * this.cigaretteLength);
			int topOffset = this.cigaretteY + (int) (burnPoints[this.levelIndex][1] * this.cigaretteHeight);
			int width = (int) (burnPoints[this.levelIndex][2] * this.cigaretteLength);
			int height = (int) (burnPoints[this.levelIndex][3] * this.cigaretteHeight);
			
			// Set particle area
			
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			{
				this.legacyParticleSystem.emitterLeft = leftOffset;
				this.legacyParticleSystem.emitterRight = leftOffset + width;
				this.legacyParticleSystem.emitterTop = topOffset;
				this.legacyParticleSystem.emitterBottom = topOffset + height;

				this.legacyParticleSystem.setParticlesPerSecond((int)(this.particlesPerSecond[this.levelIndex] * particleRate));	
			}
			else
			{
				this.particleSystem.emitterLeft = leftOffset;
				this.particleSystem.emitterRight = leftOffset + width;
				this.particleSystem.emitterTop = topOffset;
				this.particleSystem.emitterBottom = topOffset + height;
				this.particleSystem.setParticlesPerSecond((int)(this.particlesPerSecond[this.levelIndex] * particleRate));
			}
			Log.i("Weed", "Particles per second="+(int)(this.particlesPerSecond[this.levelIndex] * particleRate));
			// A true result tells the state-5 loop that the picture changed and a frame must be
			// drawn.
			regenerate = true;
		}

		return regenerate;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		// When surfaceView is created, width and height are not properly established
		// We ignore events until they are
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int action = ev.getAction();
		
		// Until the first frame has run initLayout, touchArea and sizes do not exist yet.
		if(!this.surfaceReady || !this.layoutReady)
			return false;
		
		// Once the body is dropping or gone, touches only update the last position.
		if (this.state <= 3)
		{
			// A drag counts only if it begins inside touchArea.
			if(action == MotionEvent.ACTION_DOWN && !touchActive)
			{
				if(touchArea.contains(x, y))
					touchActive = true;	
			}
			else if(touchActive)
			{
				if(action == MotionEvent.ACTION_MOVE)
				{
					// Each move adds its vertical delta to the circle's rotation. A downward move
					// starts inhaling once, with the light-up sound, and any upward move stops it.
					swipeOffset += (y - this.touchY);
					if( (y-this.touchY) > 0) // Handling swiping down
					{
						if (!isInhaling)
						{
							if(this.settings.soundEnabled)
							{
								try
								{
									this.soundPool.play(this.lightSoundId, 1, 1, 1, 0, 1);
								}
								catch (Exception e){}
							}
							isInhaling = true;
							// nextInt(100) > 50 holds for 49 of 100 values, so each new inhale in
							// state 0 brings up the flame with a 49% chance.
							if (this.state == 0 && random.nextInt(100) > 50)
								this.state = 2;
						}					
					
					}
					else // Handling swiping up
					{
						isInhaling = false;
					}
				}
				else if(action == MotionEvent.ACTION_UP)
				{
					isInhaling = false;
					touchActive = false;
				}
			}
		}
		// Stored on every event, the initial press included, so the first move's delta is measured
		// from the press point.
		this.touchX = x;
		this.touchY = y;

		return false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("Weed", "onSurfaceCreated");
		// Rendering starts from here as well as from onResume, whichever comes last finding the
		// surface ready.
		this.surfaceReady = true;
		this.startRendering();
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i("Weed", "onSurfaceDestroyed");
		this.surfaceReady = false;
		// Joins the render thread before the surface is released, so it cannot lock a destroyed
		// surface.
		this.stopRendering();
	}

	private void startRendering()
	{
		Log.i("Weed", "startingRedrawing...");
		if (this.renderThread == null)
		{
			Log.i("Weed", "starting...");
			this.running = true;
			this.renderThread = new RenderThread();
			this.renderThread.start();
		}
	}

	private void stopRendering()
	{
		Log.i("Weed", "stopingRedrawing..");
		// running is true whenever a thread was started and not yet stopped here. The join retries
		// on interruption until the thread has exited.
		if (this.running)
		{
			Log.i("Weed", "stoping...");
			this.running = false;
			boolean retry = true;

			while (retry)
			{
				try
				{
					this.renderThread.join();
					retry = false;
				}
				catch (InterruptedException ie)
				{
				}
			}

			this.renderThread = null;
		}

		// Dropping the scaled bitmaps and layoutReady makes the next thread rebuild them from the
		// new canvas size.
		this.layoutReady = false;
		this.jointBitmap = null;
		this.lightBitmap = null;
		this.flameBitmap = null;
		this.circleBitmap = null;
		this.bodyBitmap = null;

	}

	/**
	 * Id 1 is the rate dialog; it cannot be cancelled, and "later" only closes it since
	 * appRatedTime was already moved on. Other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
		case 1:
			builder.setMessage(this.resources.getString(R.string.rate_1of2) + this.resources.getString(R.string.app_name) + this.resources.getString(R.string.rate_2of2))
					.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher).setCancelable(false).setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int whichButton)
						{
							JointActivity.this.settings.rated = true;
							// rated is saved before the store opens, so the dialog is not offered
							// again.
							JointActivity.this.settings.save(JointActivity.this.getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE).edit());
							PromoHelper.openStorePage(JointActivity.this, JointActivity.this.getPackageName());
						}
					}).setNegativeButton(R.string.rate_later, null);

			dialog = builder.create();
			break;
		}

		return dialog;
	}
	
	@Override
	public void onSensorChanged(final SensorEvent event)
	{
		// Works on a copy so the event's own values stay intact for the axis swaps below.
		float[] rawValues = new float[event.values.length];
		for (int i = 0; i < rawValues.length; i++)
			rawValues[i] = event.values[i];

		// look at current device orientation
		switch (this.display.getRotation())
		{
		case Surface.ROTATION_0:
			// default orientation
			break;
		case Surface.ROTATION_90:
			rawValues[0] = -event.values[1];
			rawValues[1] = +event.values[0];
			break;
		case Surface.ROTATION_180:
			rawValues[0] = -event.values[0];
			rawValues[1] = -event.values[1];
			break;
		case Surface.ROTATION_270:
			rawValues[0] = +event.values[1];
			rawValues[1] = -event.values[0];
			break;
		}
		
		// With no previous value the filter starts from the current reading
		if (gravity == null)
		{
			gravity = new float[2];
			for (int i = 0; i < gravity.length; ++i)
			{
				gravity[i] = rawValues[i];
			}
		}

		// Low-pass filter
		float FILTERING_FACTOR = 0.8f;

		for (int i = 0; i < gravity.length; ++i)
		{
			// Each reading moves the filter 20% toward the new value; an x of 0 and a reading of 5
			// give 1.0.
			gravity[i] = FILTERING_FACTOR * gravity[i] + (1.0f - FILTERING_FACTOR) * rawValues[i];
		}

		// Direction's length must be one
		float directionLength = 0;
		for (int i = 0; i < gravity.length; ++i)
		{
			directionLength += gravity[i] * gravity[i];
		}

		directionLength = (float) Math.sqrt(directionLength);

		// Smoke direction follows tilt only once lit. A near-zero vector is skipped to avoid
		// dividing by almost nothing.
		if (this.state >= 3)
		{
			if (directionLength >= 0.0001f)
			{
				for (int i = 0; i < gravity.length; ++i)
				{
					gravityDirection[i] = gravity[i] / directionLength;
				}
			}
		}

		if(this.state == 2 || this.state == 3)
		{
			// An x of 0.9 gives tiltX 9; drawBody limits the flame to ±13 degrees.
			tiltX = (int)(gravity[0]*10.0f);
			
			// A y of 9.8 gives 0.98, which becomes 1.0; 3.0 gives 0.3 + 0.5 = 0.8; 0 gives 0.5,
			// which drawBody raises to 0.7.
			targetStretch = gravity[1]/10.0f;
			if(targetStretch > 0.5)
				targetStretch = 1.0;
			else
				targetStretch += 0.5;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Runs the frame loop on its own thread; startRendering starts it and stopRendering joins it.
	 */
	public final class RenderThread extends Thread
	{

		@Override
		public final void run()
		{
			Log.i("Weed", "LoopThread.run");
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			// Ends when stopRendering clears running or the joint is finished; while the surface
			// is not ready it spins without drawing, so the three flags it reads are volatile.
			while (JointActivity.this.running && !JointActivity.this.finishing)
			{
				if (JointActivity.this.surfaceReady)
				{
					// In states below 5 a full frame is drawn on each pass. States without a case
					// only clear the screen.
					if (JointActivity.this.state < 5)
					{
						Canvas canvas = null;
						try
						{
							canvas = JointActivity.this.surfaceHolder.lockCanvas(null);
							if (canvas != null)
							{
								// initLayout runs first because every draw step uses the sizes it
								// computes from the canvas.
								JointActivity.this.initLayout(canvas);
								canvas.drawColor(Color.BLACK);
								// State 2 tests ignition, state 3 waits to drop, and states 3 and
								// 4 burn the joint and may offer the rate dialog.
								switch (JointActivity.this.state)
								{
								case 0:
									JointActivity.this.drawJoint(canvas);
									JointActivity.this.drawBody(canvas);
									break;
								case 2:
									JointActivity.this.drawJoint(canvas);
									JointActivity.this.drawBody(canvas);
									JointActivity.this.checkIgnition();
									break;
								case 3:
									JointActivity.this.drawJoint(canvas);
									JointActivity.this.drawBody(canvas);
									JointActivity.this.startDrop();
									JointActivity.this.updateAmplitude();
									JointActivity.this.updateBurning();
									JointActivity.this.checkRateDialog();
									break;
								case 4:
									JointActivity.this.drawJoint(canvas);
									JointActivity.this.drawBody(canvas);
									JointActivity.this.updateDrop();
									JointActivity.this.updateAmplitude();
									JointActivity.this.updateBurning();
									JointActivity.this.checkRateDialog();
									break;
								default:
									break;
								}
							}
						}
						finally
						{
							if (canvas != null)
								JointActivity.this.surfaceHolder.unlockCanvasAndPost(canvas);
						}
						continue;
					}

					// Body is gone: only the burning joint is redrawn when it changes
					JointActivity.this.updateAmplitude();
					JointActivity.this.updateBurning();
					// Nothing is drawn unless the joint picture changed or a redraw was requested;
					// otherwise the loop only keeps burning.
					if (!JointActivity.this.updateBurnFrame() && !JointActivity.this.redrawRequested)
						continue;
					JointActivity.this.redrawRequested = false;

					Canvas canvas = null;
					try
					{
						canvas = JointActivity.this.surfaceHolder.lockCanvas(null);
						// As above, a null canvas means the surface is not valid and the frame is skipped.
						if (canvas != null)
						{
							canvas.drawColor(Color.BLACK);
							JointActivity.this.initLayout(canvas);
							JointActivity.this.drawJoint(canvas);
							JointActivity.this.checkRateDialog();
						}
					}
					finally
					{
						if (canvas != null)
							JointActivity.this.surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
	// InterstitialAdListener methods.
	@Override 
	public void onInterstitialLoaded(MoPubInterstitial interstitial)
	{
		Log.i("Weed","MoPub: onInterstitialLoaded");
	}

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
    	Log.i("Weed","MoPub: onInterstitialFailed Error="+errorCode.toString());
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
    	Log.i("Weed","MoPub: onInterstitialShown");

    	// Stored and saved so the handler's 45-second check between ads holds across sessions.
    	this.settings.lastTimeAd = System.currentTimeMillis();
		this.settings.save(getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE).edit());
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
    	Log.i("Weed","MoPub: onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
    	Log.i("Weed","MoPub: onInterstitialDismissed");
    	// Leaving after the ad is closed completes the end of the joint that the handler started.
    	openMenu();
    }

}
