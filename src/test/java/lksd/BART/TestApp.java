package lksd.BART;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: installs sample versions built by the stubs' version builder into the app's storage and starts the
 * BART activity as Android would.
 */
public class TestApp {
	public static File root() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/lksd.BART");
	}

	/** Builds stubs/sample/CODE.txt into the app's root folder. */
	public static void install(String... codes) throws Exception {
		File r = root();
		r.mkdirs();
		for (String code : codes)
			stubs.VersionBuilder.build(new File("stubs/sample/" + code + ".txt"), r);
	}

	/** Writes the options file that WriteOptions would have left, so the app opens on these versions. */
	public static void options(String... lines) throws Exception {
		File r = root();
		r.mkdirs();
		java.nio.file.Files.write(new File(r, "BART.opt").toPath(), String.join("\n", lines).concat("\n").getBytes());
	}

	/** Starts BART with storage permissions granted and the tutorial already seen. */
	public static ActivityController<BART> start() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.getSharedPreferences("BART", Context.MODE_PRIVATE).edit().putString("DisplayedTutorial", "Displayed").commit();
		ActivityController<BART> c = Robolectric.buildActivity(BART.class).setup();
		idle();
		return c;
	}

	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms of the main looper's time pass (delayed posts, taps, long presses). */
	public static void idleFor(long ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Draws the screen frame by frame for a second, as the host would, so that animations such as a drawer opening run to their end. */
	public static void settle(Activity a) {
		View d = a.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			idleFor(50);
			d.draw(c);
		}
	}
}
