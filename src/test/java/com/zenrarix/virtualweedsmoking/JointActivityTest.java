/*
 * Drives JointActivity under Robolectric. Each test opens the screen and hands it a Bitmap-backed
 * surface. It then strikes, lights and burns the joint by moving the shared clock and waiting for
 * the render thread to draw a frame at the new time. Private fields such as state, holdStartTime,
 * levelIndex, burnRate, recorder and soundPool are read or replaced by name through reflection, so
 * renaming them breaks these tests. The tests see the state move through 0, 2, 3, 4 and 5. Every
 * test must call openJoint, because stopRendering pauses the controller that openJoint sets.
 */
package com.zenrarix.virtualweedsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The joint screen's jobs. The app's own classes read Robolectric's clock (instrumentedPackages),
 * which the tests set to the wall clock and move on; the render thread draws into a Bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.zenrarix.virtualweedsmoking")
public class JointActivityTest
{
	/** The device's surface: lockCanvas draws into a Bitmap of the screen's size, or is null while not valid. */
	static final class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		/**
		 * The bitmap covers the whole screen, so pixel checks read whatever the last frame drew
		 * there.
		 */
		final Bitmap screen;
		/**
		 * The test thread flips this while the render thread reads it in lockCanvas.
		 */
		volatile boolean valid = true;

		BitmapSurfaceHolder(int width, int height)
		{
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			// Each lock gets a new Canvas over the same bitmap, so frames draw over one another;
			// null stands for a surface that is not valid.
			return valid ? new Canvas(screen) : null;
		}
	}

	/** The device's microphone at the level the test sets. */
	static final class Microphone extends MediaRecorder
	{
		/**
		 * Set from the test thread and read through getMaxAmplitude by the activity.
		 */
		volatile int level;

		@Override
		public int getMaxAmplitude()
		{
			return level;
		}
	}

	private ActivityController<JointActivity> controller;
	private JointActivity joint;
	private BitmapSurfaceHolder holder;

	@Before
	public void setClockToNow()
	{
		// Puts Robolectric's current time at the wall clock before each test, so times the app
		// saves, such as appRatedTime, are ordinary epoch millis.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@After
	public void stopRendering()
	{
		controller.pause();
	}

	private SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_VIRTUAL_WEED", 0);
	}

	/** Opens the joint screen and hands it the surface once it is resumed, as the device does. */
	private void openJoint()
	{
		// setup runs create, start, resume and visible, so the activity is already resumed when it
		// gets the surface.
		controller = Robolectric.buildActivity(JointActivity.class).setup();
		joint = controller.get();
		holder = new BitmapSurfaceHolder(joint.getResources().getDisplayMetrics().widthPixels,
				joint.getResources().getDisplayMetrics().heightPixels);
		// The holder is put in the field and surfaceCreated is called directly. The wait on
		// layoutReady means tests can use touchArea and other sizes as soon as this returns.
		joint.surfaceHolder = holder;
		joint.surfaceCreated(holder);
		await(() -> joint.layoutReady);
	}

	private int state()
	{
		return ReflectionHelpers.getField(joint, "state");
	}

	private boolean soundPlayed(int sound)
	{
		return shadowOf(ReflectionHelpers.<SoundPool>getField(joint, "soundPool")).wasResourcePlayed(sound);
	}

	/** Waits for the render thread, running the main looper meanwhile. */
	private void await(Callable<Boolean> condition)
	{
		// Ten seconds of real time, measured with System.nanoTime rather than the shadow clock,
		// which moves only when the test advances it.
		long end = System.nanoTime() + 10_000_000_000L;
		try
		{
			while (!condition.call())
			{
				assertTrue("timed out", System.nanoTime() < end);
				Thread.sleep(2);
				// Work posted to the main looper from other threads waits under Robolectric until
				// the test idles the looper, so each poll runs it.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		catch (Exception e)
		{
			// Only exceptions from the condition or the sleep are wrapped here; the timeout's
			// AssertionError is an Error and passes straight through.
			throw new AssertionError(e);
		}
	}

	/** Moves the clock on and, once the joint is lit, waits for a frame at the new time. */
	private void advance(long millis)
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		// now is read after the jump, so the wait is for a frame drawn at or after the new time.
		// finishing ends the wait once the joint has burnt out and no more frames will come.
		long now = SystemClock.uptimeMillis();
		if (state() >= 3)
			await(() -> joint.lastFrameTime >= now || joint.finishing);
	}

	/** A downward drag starting at x, y. */
	private void drag(int x, int y)
	{
		// Each drag is a down, a 20 px move downward and an up, all stamped with event time 0.
		joint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		joint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + 20, 0));
		joint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + 20, 0));
	}

	/** Strikes the flame on the wheel and holds it to the tip until the joint lights; the time it lit. */
	private long light()
	{
		// A drag can leave the state at 0, so drags repeat, up to 100 times, until it changes. It
		// must then be 2.
		for (int i = 0; i < 100 && state() == 0; i++)
			drag(joint.touchArea.centerX(), joint.touchArea.centerY());
		assertEquals(2, state());
		// Waits until holdStartTime leaves -1, so the 1600 ms advance below counts from a hold
		// that has already started.
		await(() -> ReflectionHelpers.<Long>getField(joint, "holdStartTime") != -1L);
		advance(1600);
		await(() -> ReflectionHelpers.<Long>getField(joint, "lastStateChange") > 0);
		assertEquals(3, state());
		// lastStateChange holds the time of the change to state 3; the rate test measures its
		// first offer from it.
		return ReflectionHelpers.getField(joint, "lastStateChange");
	}

	private Microphone listen()
	{
		Microphone microphone = new Microphone();
		// Replaces the activity's recorder with one whose level the test controls. The blow test
		// puts in a new one after resuming.
		ReflectionHelpers.setField(joint, "recorder", microphone);
		return microphone;
	}

	private float burnRate()
	{
		return ReflectionHelpers.getField(joint, "burnRate");
	}

	private Intent nextStarted()
	{
		return shadowOf(joint).getNextStartedActivity();
	}

	private Dialog rateDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	private void answerRateDialog(int button)
	{
		((AlertDialog) rateDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the burn frame change, the frames on which the rate dialog is considered. */
	private void burnSomeFrames()
	{
		for (int i = 0; i < 3; i++)
			advance(500);
	}

	/** Moves the clock on a step a frame until the rate dialog shows; the time of the offer as saved. */
	private long stepUntilRateIsOffered(long step)
	{
		// At most 40 steps. With 30 s steps that spans 20 minutes of app time, enough to reach an
		// offer five minutes after the last one.
		for (int i = 0; i < 40 && (rateDialog() == null || !rateDialog().isShowing()); i++)
			advance(step);
		assertTrue(rateDialog().isShowing());
		return prefs().getLong("virtualweed.Lighter.appRatedTime", 0);
	}

	@Test
	public void dragOnTheWheelStrikesTheFlameAndHoldingItLightsTheJoint()
	{
		openJoint();
		light();
		assertTrue(soundPlayed(R.raw.weed_lightup));
		// the hand falls away
		advance(1100);
		assertEquals(4, state());
		for (int i = 0; i < 4; i++)
			advance(500);
		assertEquals(5, state());
		assertTrue(joint.bodyTop >= joint.screenHeight);
	}

	@Test
	public void dragStartingOutsideTheWheelDoesNothing()
	{
		openJoint();
		for (int i = 0; i < 20; i++)
			drag(joint.touchArea.left - 5, joint.touchArea.centerY());
		// swipeOffset staying at 0 shows that the drag outside touchArea was ignored, not merely
		// too short to strike.
		assertEquals(0, joint.swipeOffset);
		assertEquals(0, state());
		assertFalse(soundPlayed(R.raw.weed_lightup));
	}

	@Test
	public void litJointBurnsDownWithSmokeAtTheBurnPointAndThenOpensTheMenu() throws InterruptedException
	{
		openJoint();
		light();
		// The frame index and the smoke's left edge are taken at lighting. After 40 half-second
		// steps, 20 s of app time, both must have grown.
		int firstLevel = ReflectionHelpers.getField(joint, "levelIndex");
		int firstSmokeLeft = joint.particleSystem.emitterLeft;
		for (int i = 0; i < 40; i++)
			advance(500);
		assertTrue(joint.particleSystem.emitting);
		assertTrue(ReflectionHelpers.<Integer>getField(joint, "levelIndex") > firstLevel);
		assertTrue(joint.particleSystem.emitterLeft > firstSmokeLeft);
		// a redraw while the surface is not valid is skipped, and the joint burns on
		holder.valid = false;
		// The render thread clears redrawRequested even though lockCanvas gives it nothing; this
		// await waits for that.
		joint.redrawRequested = true;
		await(() -> !joint.redrawRequested);
		holder.valid = true;
		advance(500);
		// Up to 200 more half-second steps, 100 s of app time, for the joint to burn out and set
		// finishing.
		for (int i = 0; i < 200 && !joint.finishing; i++)
			advance(500);
		// Joining the render thread ensures its last frame is complete before the pixels are read.
		joint.renderThread.join();
		// the frame index stops at 99, drawable joint_0: only the right end of the joint is left
		assertEquals(99, (int) ReflectionHelpers.<Integer>getField(joint, "levelIndex"));
		int middle = holder.screen.getHeight() / 2;
		assertEquals(Color.BLACK, holder.screen.getPixel(holder.screen.getWidth() / 2, middle));
		assertTrue(holder.screen.getPixel(holder.screen.getWidth() - 2, middle) != Color.BLACK);
		// no ad is ready, so the menu opens
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void blowingSpeedsTheBurningOnlyWithBlowOn()
	{
		// Committed before openJoint, so the activity starts with blow on and sensitivity 100.
		prefs().edit().putBoolean("virtualweed.blowEnable", true).putInt("virtualweed.voiceSensitive", 100).commit();
		openJoint();
		Microphone microphone = listen();
		light();
		advance(500);
		float quiet = burnRate();
		microphone.level = 20000;
		advance(500);
		assertTrue(burnRate() > quiet);
		// The burning sound only has to play at some point, so the test waits for it rather than
		// checking once.
		await(() -> soundPlayed(R.raw.sound_burning_marijuana));

		// The pause and resume make the activity read the settings again. With blowEnable false, a
		// level of 20000 must leave burnRate at the quiet value.
		controller.pause();
		prefs().edit().putBoolean("virtualweed.blowEnable", false).commit();
		controller.resume();
		listen().level = 20000;
		advance(500);
		advance(500);
		assertEquals(quiet, burnRate(), 0f);
	}

	@Test
	public void rateIsOfferedFifteenSecondsAfterLightingAndEveryFiveMinutesUntilRated()
	{
		openJoint();
		long lit = light();
		long firstOffer = stepUntilRateIsOffered(1000);
		// The offer comes on a burn frame after the 15 s mark. Frames come in 1 s steps, so the
		// window runs to 18 s.
		assertTrue(firstOffer - lit > 15000 && firstOffer - lit < 18000);
		// Declining must lead to another offer. Accepting, below, saves rated and opens the app's
		// store page.
		answerRateDialog(DialogInterface.BUTTON_NEGATIVE);

		long secondOffer = stepUntilRateIsOffered(30000);
		// With 30 s steps, the second offer may land up to 100 s after the five-minute mark.
		assertTrue(secondOffer - firstOffer > 300000 && secondOffer - firstOffer < 400000);
		answerRateDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("virtualweed.rated", false));
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zenrarix.virtualweedsmoking", store.getDataString());

		// Six minutes is past the five-minute gap, and the burn frames are where an offer would be
		// made; rated being true must keep the dialog hidden.
		advance(6 * 60000);
		burnSomeFrames();
		assertFalse(rateDialog().isShowing());
	}

	@Test
	public void settingsOpenOnceASecondAndTheirValuesApplyOnReturn()
	{
		openJoint();
		// Two clicks with no clock move between them must start settings only once; the second
		// nextStarted is null.
		joint.findViewById(R.id.button_settings).performClick();
		joint.findViewById(R.id.button_settings).performClick();
		Intent settings = nextStarted();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertNull(nextStarted());

		controller.pause();
		// Settings is built from the very intent the joint started, then paused so it saves, all
		// before the joint resumes and reads the values again.
		ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		((SeekBar) settingsController.get().findViewById(R.id.seekBar_amount_of_smoke)).setProgress(75);
		((SeekBar) settingsController.get().findViewById(R.id.seekBar1)).setProgress(100);
		settingsController.pause();
		controller.resume();
		// Bar 100 is saved as sensitivity 80 (see SettingsActivityTest) and shows here as
		// noiseLevel 0.8; smoke bar 75 shows as particleRate 1.5.
		assertEquals(1.5f, joint.particleRate, 0.001f);
		assertEquals(0.8f, ReflectionHelpers.<Float>getField(joint, "noiseLevel"), 0.001f);
	}
}
