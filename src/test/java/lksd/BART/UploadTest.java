/*
 * Checks that a click on the player bar's upload button sends the TSA version's verse-position
 * file to a stub publisher server. The server's copy must match the app's file byte for byte, and
 * it is compared only after the confirming toast appears.
 */
package lksd.BART;

import static lksd.BART.UpdatesTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PublisherServer;

/** The player bar's Upload button sends the version's verse timings to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Test
	public void theTimingFileReachesTheServer() throws Exception {
		PublisherServer.start();
		TestApp.install("TSA");
		TestApp.options("VersionNames=TSA", "Version=TSA", "CurrentVerse=Psa 1:1", "SetPositions=true",
				"LastUpdate=" + System.currentTimeMillis());
		start();
		BART.playerBar.uploadTimingsBtn.performClick();

		// The toast is awaited before the files are compared, so the server's copy is read only
		// once the app reports the upload done.
		waitFor(() -> "Uploaded TSA.versePosn.bin".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(new File(TestApp.root(), "TSA.versePosn.bin").toPath()),
				Files.readAllBytes(new File(PublisherServer.UPLOADS, "TSA.versePosn.bin").toPath()));
	}
}
