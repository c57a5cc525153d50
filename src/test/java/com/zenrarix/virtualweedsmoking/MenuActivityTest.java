/*
 * Opens MenuActivity under Robolectric and checks what it shows and starts. That covers the
 * first-run instructions dialog, the app-of-the-day panel, the falling leaves drawn by the
 * particle view, the promo icons, and the intents for the store, the video and the joint box.
 * Every test starts with empty preferences, so the first menu in each test sees a first run.
 * Robolectric's main looper moves only when idle is called, which lets delayed animations and
 * posts run.
 */
package com.zenrarix.virtualweedsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The menu's jobs: its start, the instructions, the app of the day, and the way to the joint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest {

	/**
	 * The six promo icons the menu must make visible on a first start.
	 */
	private final int[] promoIcons = { R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3,
			R.id.otherapps_4, R.id.otherapps_5, R.id.otherapps_6 };

	private static <T extends Activity> T open(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/**
	 * Returns the intent the click started, or null if there was none; each call takes the next
	 * intent from the shadow's queue.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Draws the view into a bitmap and compares it with a blank one of the same size, so any drawn
	 * pixel gives true. A view with zero width or height makes createBitmap throw.
	 */
	private static boolean drawsSomething(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return !bitmap.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
	}

	@Test
	public void firstStartShowsInstructionsOnceWithFallingLeavesAndPromoIcons() {
		MenuActivity menu = open(MenuActivity.class, null);
		AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(instructions.isShowing());
		assertEquals(menu.getString(R.string.instructions_msg), shadowOf(instructions).getMessage());
		// The first start clears firstTimeRun, which is why the second open below shows no further
		// dialog.
		assertFalse(menu.getSharedPreferences("SHARED_VIRTUAL_WEED", 0)
				.getBoolean("virtualweed.Lighter.firstTimeRun", true));
		for (int id : promoIcons)
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		View leaves = menu.findViewById(R.id.particleView);
		// Up to 40 steps of 250 ms, 10 s of looper time, for the first leaves to appear.
		for (int i = 0; i < 40 && !drawsSomething(leaves); i++)
			idle(250);
		assertTrue(drawsSomething(leaves));

		open(MenuActivity.class, null);
		// getShownDialogs counts every dialog shown in this test, so 1 means the second menu
		// showed none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void instructionsOkSlidesTheAppOfDayPanelInAndVideoOpensTheVideo() {
		MenuActivity menu = open(MenuActivity.class, null);
		View panel = menu.findViewById(R.id.view_appofday);
		menu.findViewById(R.id.button_instructions).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 1.5 s of looper time lets the panel's slide-in run.
		idle(1500);
		assertEquals(View.VISIBLE, panel.getVisibility());

		menu.findViewById(R.id.button_instructions).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle(0) runs what the click posted without moving the clock, so the video intent has
		// been started by the next line.
		idle(0);
		Intent video = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://www.youtube.com/watch?v=z-S2IHBs-2M", video.getDataString());
	}

	@Test
	public void appOfDayAndPromoIconsOpenThePublishersPage() {
		MenuActivity menu = open(MenuActivity.class, null);
		for (int id : new int[] { R.id.button_appofday, R.id.otherapps_4 }) {
			Intent store = click(menu, id);
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// Both the app-of-the-day button and a promo icon must lead to the same publisher
			// search.
			assertEquals("market://search?q=pub:SamplePublisher", store.getDataString());
		}
	}

	@Test
	public void smokeOpensTheJointBoxWhoseJointOpensTheJointScreen() {
		MenuActivity menu = open(MenuActivity.class, null);
		Intent box = click(menu, R.id.button_smoke);
		assertEquals(JointBoxActivity.class.getName(), box.getComponent().getClassName());
		// The joint box is opened with the intent that the smoke button started, as the device
		// would do.
		Intent joint = click(open(JointBoxActivity.class, box), R.id.button_joint);
		assertEquals(JointActivity.class.getName(), joint.getComponent().getClassName());
	}
}
