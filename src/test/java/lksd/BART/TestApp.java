package lksd.BART;

import android.Manifest;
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
}
