package lksd.BART;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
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

	/**
	 * Installs TST, writes the options (with no update check due, so no update dialog comes up), starts BART and
	 * lets the drawers fill and the main view draw.
	 */
	public static BART startWith(String... options) throws Exception {
		install("TST");
		String[] lines = java.util.Arrays.copyOf(options, options.length + 1);
		lines[options.length] = "LastUpdate=" + System.currentTimeMillis();
		options(lines);
		BART bart = start().get();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
		return bart;
	}

	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and releases a key on the activity, with the given meta state (e.g. KeyEvent.META_SHIFT_ON). */
	public static void key(BART bart, int keyCode, int meta) {
		bart.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
		bart.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
		idle();
	}

	/** Clicks a button of the activity's layout, e.g. one of the navigation bar. */
	public static void click(BART bart, int id) {
		bart.findViewById(id).performClick();
		idle();
	}

	/** The reference the title bar shows. */
	public static String title() {
		return TitleBar.titleRef.getText().toString();
	}

	/** Clicks the row of the main drawer whose label starts with prefix. */
	public static void drawerItem(BART bart, String prefix) {
		android.widget.ListView list = bart.mDrawerListLeft;
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ObjectDrawerItem && ((ObjectDrawerItem) item).name.startsWith(prefix)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("No drawer item " + prefix);
	}
}
