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
		TestApp.start();
		assertNotNull(BART.mainView.version.verseFile);
		assertEquals("TST", BART.mainView.version.version);
	}
}
