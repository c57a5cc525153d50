/*
 * Gets the launch intent from the package manager, loads the class it names, and starts that
 * activity with the intent. After four seconds of main-looper time it draws the decor view into a
 * bitmap the size of the window and writes it out as a PNG, printing the absolute path. It asserts
 * nothing, so it fails only if launching, drawing or the file write throws.
 */
package com.zenrarix.virtualweedsmoking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity as
 * a phone of 1080 x 1920 px would, lets a few seconds of app time pass and saves a screenshot of
 * its window. Run as mvn -q test -Dtest=Start; mvn test leaves it out, its name not being a test's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// getLaunchIntentForPackage returns null when no activity has the launcher category, and
		// getComponent on the next line would then throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		View window = activity.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The path is relative to the working directory, the module root under Maven. If the
		// target folder does not exist, FileOutputStream throws FileNotFoundException.
		File png = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality of 100 has no effect on PNG, which is lossless.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png);
	}
}
