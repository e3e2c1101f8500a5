package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import lksd.BART.BART;
import lksd.BART.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher: stands in for the Android device's home screen. It starts the stand-in of the
 * publisher's server (PublisherServer), installs the sample versions
 * built by VersionBuilder into the app's storage, starts the BART activity under Robolectric with native graphics
 * and writes what shows to target/start.png, then with the main drawer open to target/start-drawer.png.
 * Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		PublisherServer.start();
		TestApp.install("TST", "TSB", "TSK");
		TestApp.options("VersionNames=TST,TSB,TSK", "Version=TST", "CurrentVerse=Gen 1:1");
		BART bart = TestApp.start().get();
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		shoot(bart, "target/start.png");
		bart.mDrawerLayout.openDrawer(Gravity.LEFT);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		shoot(bart, "target/start-drawer.png");
	}

	static void shoot(BART bart, String name) throws Exception {
		View v = bart.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(new File(name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
