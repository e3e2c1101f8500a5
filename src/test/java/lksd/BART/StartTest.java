package lksd.BART;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsOnTheInstalledVersion() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		TestApp.start();
		System.out.println("DBG root=" + BART.root + " versions=" + java.util.Arrays.toString(BART.versionName) + " mv=" + BART.mainView.version.version + " files=" + java.util.Arrays.toString(BART.root.list()));
		TestApp.idle();
		assertNotNull(BART.mainView.version.verseFile);
		assertEquals("TST", BART.mainView.version.version);
	}
}
