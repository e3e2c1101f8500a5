package lksd.BART;

import static lksd.BART.UpdatesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.PublisherServer;

/** The player offers a missing chapter's audio, or its whole book's, and plays it once downloaded. */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest {

	@Before
	public void startServer() throws Exception {
		PublisherServer.start();
		// the device's decoder: any mp3 plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Player.myMediaPlayer = null;		// a new process: an earlier test's app may have left it playing
	}

	@Test
	public void aChaptersAudioIsDownloadedAndPlayed() throws Exception {
		AlertDialog offer = play("TST", "Gen 1:1");
		assertEquals("Audio file Gen001.mp3 was not found.", shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File mp3 = new File(TestApp.root(), "TSTSound/Gen001.mp3");
		waitFor(() -> Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying());
		assertEquals(new File(PublisherServer.WWW, "BART/SoundFiles/TST/Genesis/Gen001.mp3").length(), mp3.length());
	}

	@Test
	public void aWholeBooksAudioComesFromTheServersChapterList() throws Exception {
		AlertDialog offer = play("TSA", "Psa 1:1");
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		waitFor(() -> Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying());
		assertTrue(new File(TestApp.root(), "TSASound/Psa001.mp3").isFile());
		assertTrue(new File(TestApp.root(), "TSASound/Psa002.mp3").isFile());
	}

	@Test
	public void aChapterTheServerHasNoAudioOfShowsTheMessage() throws Exception {
		assertEquals("Sorry: There is no audio available for this chapter.", yesThenAlert(play("TSB", "Gen 1:1")));
		assertFalse(new File(TestApp.root(), "TSBSound/Gen001.mp3").exists());
	}

	/** Starts the app on the reference and presses the play key; returns the download offer. */
	static AlertDialog play(String code, String ref) throws Exception {
		TestApp.install(code);
		TestApp.options("VersionNames=" + code, "Version=" + code, "CurrentVerse=" + ref, "LastUpdate=" + System.currentTimeMillis());
		BART bart = start();
		bart.onKeyUp(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		TestApp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
