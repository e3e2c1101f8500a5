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

	/** Clicks the main drawer's item whose label starts with name. */
	public static void drawer(BART bart, String name) {
		android.widget.ListView l = bart.mDrawerListLeft;
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof ObjectDrawerItem
					&& ((ObjectDrawerItem) l.getAdapter().getItem(i)).name.startsWith(name)) {
				l.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no drawer item " + name);
	}

	/** Presses and releases a key as the device would. */
	public static void key(BART bart, int code) {
		key(bart, code, 0);
	}

	/** Clicks the view showing exactly this text on the current screen. */
	public static void click(BART bart, String text) {
		android.view.View v = find(bart.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("nothing shows " + text);
		v.performClick();
		idle();
	}

	/** The view under root showing exactly this text, or null. */
	public static android.view.View find(android.view.View root, String text) {
		if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText()))
			return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.view.View v = find(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The strings a view draws (the main view: its text), each followed by "@" and the paint's colour in hex. */
	public static java.util.List<String> drawn(android.view.View v) throws Exception {
		java.util.List<String> out = new java.util.ArrayList<>();
		android.graphics.Canvas c = new android.graphics.Canvas() {
			@Override
			public void drawText(String t, float x, float y, android.graphics.Paint p) {
				out.add(t + "@" + Integer.toHexString(p.getColor()));
			}

			@Override
			public void drawText(char[] t, int i, int n, float x, float y, android.graphics.Paint p) {
				drawText(new String(t, i, n), x, y, p);
			}
		};
		if (v instanceof MainView) {
			java.lang.reflect.Method m = MainView.class.getDeclaredMethod("doDraw", android.graphics.Canvas.class);
			m.setAccessible(true);
			m.invoke(v, c);
		} else
			v.draw(c);
		return out;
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
}
