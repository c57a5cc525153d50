/*
 * Runs the main menu screen. On creation it starts the ad SDK and splash screen, measures the
 * display and loads the settings. On each resume it reloads the settings and shows promos. It then
 * either shows the instructions dialog once on the first run or slides in the app-of-the-day
 * panel, starts a background thread that now and then shakes a promo icon, and starts a
 * falling-leaf particle effect sized from the screen width. onPause undoes this work: it clears
 * the resumed flag that the animation listener and the shake tasks check, stops the emitter and
 * stops the shake thread.
 */
package com.zenrarix.virtualweedsmoking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zenrarix.virtualweedsmoking.promo.PromoHelper;
import com.plattysoft.leonids.LegacyParticleSystem;
import com.plattysoft.leonids.ParticleField;
import com.plattysoft.leonids.ParticleSystem;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.util.Random;

public class MenuActivity extends Activity {

	// local right panel
	private LinearLayout appOfDayView;
	/**
	 * Slide-in for the app-of-the-day panel. It is started from onResume or from the instructions
	 * dialog's OK button.
	 */
	private Animation slideInAnimation;
	private AppPreferences appPreferences;
	/**
	 * Set true in onResume and false in onPause. The animation listener and the shake thread's
	 * posted tasks can fire after the screen has gone to the background, so they do nothing while
	 * this is false.
	 */
	private boolean resumed;

	/**
	 * Same object as this, assigned in onCreate; the shake task uses it to look up the icon views.
	 */
	MenuActivity activity;
	
	/**
	 * Built while the activity is constructed on the main thread, so work posted here runs on the
	 * main thread.
	 */
	Handler handler = new Handler();
	
	IconShakeThread shakeThread;
	/**
	 * volatile because onPause writes it on the main thread while the shake thread reads it in its
	 * loop.
	 */
	private volatile boolean shakeRunning = true;
	/**
	 * The six promo icon views; the shake thread picks one of them at random.
	 */
	private final int[] otherAppIds = new int[] { R.id.otherapps_1,
			R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4,
			R.id.otherapps_5, R.id.otherapps_6 };
	
	/**
	 * Filled in onCreate. onResume uses the width for the leaf size and the emitter's right edge.
	 */
	int screenWidth = 0;
	int screenHeight = 0;
	ParticleSystem particleSystem;
	LegacyParticleSystem legacyParticleSystem;
	
	// application start
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		StartAppAd.showSplash(this, savedInstanceState,
		        new SplashConfig()
		                .setTheme(SplashConfig.Theme.SKY)
		                .setLogo(R.drawable.icon_startapp)
		                .setOrientation(SplashConfig.Orientation.PORTRAIT));
			
		setContentView(R.layout.menu_layout);

		// get current resolution
		WindowManager windowManager = getWindowManager();
		// Display.getSize needs API 13; older versions use the deprecated getWidth and getHeight
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display disp = windowManager.getDefaultDisplay();
			screenWidth = disp.getWidth();
			screenHeight = disp.getHeight();
		}

		// load app settings made by the user
		appPreferences = new AppPreferences();
		appPreferences.load(getSharedPreferences("SHARED_VIRTUAL_WEED",
				MODE_PRIVATE));

		// prepare local app of the day panel animation
		appOfDayView = (LinearLayout) findViewById(R.id.view_appofday);
		slideInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.moreapps_slidein);
		// The panel starts sliding 500 ms after startAnimation is called and takes 700 ms to
		// arrive.
		slideInAnimation.setStartOffset(500);
		slideInAnimation.setDuration(700);
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Callers make the panel INVISIBLE before starting the animation. It therefore
				// appears only when sliding begins, and stays hidden if the activity was paused
				// during the 500 ms offset.
				if (resumed)
					appOfDayView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	public void onButtonAppOfDay(View view) {
		PromoHelper.openAppOfDay(this, "SamplePublisher");
	}

	// settings button touch handler
	public void onButtonSettings(View view) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	// "smoke" button touch handler
	public void displayBoxWithWeedJoints(View view) {
		Intent intent = new Intent(this, JointBoxActivity.class);
		startActivity(intent);
	}

	// question button touch handler
	public void onButtonInstructions(View view) {
		showInstructionsDialog();
	}

	// show instructions dialog
	private void showInstructionsDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.instructions_msg)
				.setTitle(R.string.instructions)
				.setIcon(R.drawable.ic_launcher)
				.setNegativeButton(R.string.video,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent videoInstructions = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.youtube.com/watch?v=z-S2IHBs-2M"));
								startActivity(videoInstructions);
								
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							// On the first run the panel slides in from here, because onResume
							// skips its own slide-in when it shows this dialog.
							public void onClick(DialogInterface dialog, int id) {
								appOfDayView.setVisibility(View.INVISIBLE);
								appOfDayView.startAnimation(slideInAnimation);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// application move to foreground mode
	@Override
	public void onResume() {
		super.onResume();

		// Settings are reloaded on every resume because SettingsActivity may have saved new values
		// while this screen was paused.
		resumed = true;
		// load app settings made by the user
		appPreferences.load(getSharedPreferences("SHARED_VIRTUAL_WEED",
				MODE_PRIVATE));

		// prepare other apps panel icons
		PromoHelper.prepareOtherAppsIcons(otherAppIds);
		
		// show start application promo		
		PromoHelper.showStartPromo(this);		
		
		// run it only on first run, show help
		if (appPreferences.firstTimeRun) {
			// The flag is cleared and saved before the dialog opens, so the help shows only once
			// even if the user leaves without pressing a button.
			appPreferences.firstTimeRun = false;
			appPreferences.save(getSharedPreferences("SHARED_VIRTUAL_WEED",
				MODE_PRIVATE).edit());
			showInstructionsDialog();			
		} else {
			// make animation
			appOfDayView.setVisibility(View.INVISIBLE);
			appOfDayView.startAnimation(slideInAnimation);
		}
		
		// start the background thread that shakes the promo icons
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Only one shake thread runs at a time. onPause interrupts the thread and clears this
			// field, so each resume starts a fresh one.
			if (shakeThread == null) {
				shakeThread = new IconShakeThread();
				shakeThread.start();
			}
		}
		
		// Leaves are square and a fifth of the screen width, e.g. 1080 / 5 = 216 px on a
		// 1080-pixel-wide screen.
		int particleSize = screenWidth / 5;
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.weed_leaf);
		Bitmap scaledbmp = Bitmap.createScaledBitmap(bitmap, particleSize, particleSize, false);		
		BitmapDrawable bmDrawable =	new BitmapDrawable(getResources(), scaledbmp);
	
		// LegacyParticleSystem is used below API 11 and ParticleSystem otherwise. onPause stops the
		// same one by the same version check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// A new system is built on every resume, since onPause only stops the previous one
			// from emitting.
			legacyParticleSystem = new LegacyParticleSystem(this, 30, bmDrawable, 10000L).
					setRotationSpeedRange(40, 150).
					setSpeedAndAngleRange(0.3f, 70, 110);
			legacyParticleSystem.setParticlesPerSecond(1);
			legacyParticleSystem.setScaleRange(0.3f, 1.5f, 1.0f, 10000L);			
			legacyParticleSystem.emitterLeft = 0;
			legacyParticleSystem.emitterRight = screenWidth;
			// The emit band spans x from 0 to the screen width and sits one leaf height above the
			// top edge, so leaves enter from off screen.
			legacyParticleSystem.emitterTop = -legacyParticleSystem.drawableHeight;
			legacyParticleSystem.emitterBottom = 0;
			legacyParticleSystem.emit((ParticleField) findViewById(R.id.particleView));
		} else {
			// Same settings as the legacy branch, applied to the newer particle system.
			particleSystem = new ParticleSystem(this, 30, bmDrawable, 10000L).
					setRotationSpeedRange(40, 150).
					setSpeedAndAngleRange(0.3f, 70, 110);
			particleSystem.setParticlesPerSecond(1);
			particleSystem.setScaleRange(0.3f, 1.5f, 1.0f, 10000L);			
			particleSystem.emitterLeft = 0;
			particleSystem.emitterRight = screenWidth;
			particleSystem.emitterTop = -particleSystem.drawableHeight;
			particleSystem.emitterBottom = 0;
			particleSystem.emit((ParticleField) findViewById(R.id.particleView));
		}	
	}

	// application move to background mode
	@Override
	protected void onPause() {
		super.onPause();

		// Cleared first so that queued shake tasks and a pending slide-in stop touching the views.
		resumed = false;
		
		// This must use the same version test as onResume, or it would call stopEmitting() on a
		// field that was never set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			legacyParticleSystem.stopEmitting();
		} else {
			particleSystem.stopEmitting();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The flag ends the loop between sleeps, and the interrupt wakes a thread blocked in
			// sleep. Clearing the field lets the next onResume start a new thread.
			shakeRunning = false;
			if (shakeThread != null) {
				shakeThread.interrupt();
				shakeThread = null;
			}
		}
	}

	/**
	 * Background loop that, every five seconds, posts a task to the main thread. The task shakes
	 * one randomly chosen promo icon if that icon is visible.
	 */
	public final class IconShakeThread extends Thread {
		@Override
		public void run() {
			shakeRunning = true;
			while (shakeRunning) {
				// onPause interrupts this thread; the interrupt ends it even when a newer thread has
				// already set shakeRunning again.
				try {
					Thread.sleep(5000);
					// View lookup and animation must happen on the main thread, so the work is
					// posted through handler instead of being done here.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (resumed) {
								Random rn = new Random();
								// nextInt(6) gives 0 to 5, one index per promo icon. A hidden or
								// missing icon is skipped for that turn; no other icon is picked
								// instead.
								final int shakeIconIndex = rn.nextInt(otherAppIds.length);
								final View promoIconView = activity.findViewById(otherAppIds[shakeIconIndex]);
								if (promoIconView != null && promoIconView.getVisibility() == View.VISIBLE) {
									promoIconView.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.icon_shake));
								}
							}	
						}
					});

				} catch (InterruptedException e) {
					// An interrupt from onPause ends the thread at once. Any other exception is
					// ignored and the loop goes on.
					return;
				} catch (Exception e) {
				}				
			}			
		}
	}
}
