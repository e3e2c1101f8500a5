package lksd.BART;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player bar and SPACE play a chapter's mp3 with the verse highlight following TST.versePosn.bin;
 * with Set Positions on, the bar sets and saves verse positions while listening.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/** The MediaPlayer stand-in, also keeping the playback speed the app sets. */
	@Implements(MediaPlayer.class)
	public static class SpeedShadow extends ShadowMediaPlayer {
		static float speed;

		@Implementation
		protected void setPlaybackParams(PlaybackParams p) {
			speed = p.getSpeed();
		}
	}

	/** TST with its header saying it has audio, and Gen 1's mp3 (30 s to the MediaPlayer stand-in) in place. */
	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		TestApp.install("TST");
		Files.write(new File(TestApp.root(), "TSTVersion.txt").toPath(), "bVersionHasAudio=true\n".getBytes(), StandardOpenOption.APPEND);
		File snd = new File(TestApp.root(), "tstSound");
		snd.mkdirs();
		Files.write(new File(snd, "Gen001.mp3").toPath(), new byte[100]);
	}

	/** Player and BART keep state in statics, which outlive the activity between tests of one class. */
	@After
	public void tearDown() {
		Player.stop();
		Player.version = null;
		Player.playingVerse = -1;
		Player.bBothWindowsHaveAudio = false;
		BART.bSettingPositions = false;	// read after the player bar is built
	}

	/** Starts the app on the installed TST with the player bar showing. */
	static BART start(String... options) throws Exception {
		String[] lines = {"VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1", "DisplayPlayer=true", "SplitLayout=false"};
		String[] all = java.util.Arrays.copyOf(lines, lines.length + options.length);
		System.arraycopy(options, 0, all, lines.length, options.length);
		TestApp.options(all);
		BART bart = TestApp.start().get();
		TestApp.idle();
		return bart;
	}

	static void key(BART bart, int code) {
		bart.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		TestApp.idle();
	}

	/** Waits for the player's timer (real time) and returns the ms waited. */
	static long waitFor(BooleanSupplier done) throws InterruptedException {
		long t0 = System.currentTimeMillis();
		while (!done.getAsBoolean() && System.currentTimeMillis() - t0 < 12000) {
			Thread.sleep(20);
			TestApp.idle();
		}
		assertTrue("timed out", done.getAsBoolean());
		return System.currentTimeMillis() - t0;
	}

	static void click(android.view.View v) {
		v.performClick();
		TestApp.idle();
	}

	static int firstWord(int verse) {
		return BART.mainView.version.getVerseFromCache(verse).firstWd;
	}

	static int position() {
		return shadowOf(Player.myMediaPlayer).getCurrentPositionRaw();
	}

	@Test
	public void spacePlaysTheChapterWithTheHighlightFollowingAndSpaceStops() throws Exception {
		BART bart = start("DisplayPlayer=false");
		assertFalse(BART.playerBar.isShown());
		key(bart, KeyEvent.KEYCODE_P);
		assertTrue(BART.playerBar.isShown());
		key(bart, KeyEvent.KEYCODE_SPACE);
		assertTrue(Player.myMediaPlayer.isPlaying());
		assertEquals("Stop", BART.playerBar.playBtn.getText().toString());
		assertEquals(firstWord(0), BART.mainView.highlightedWord);
		waitFor(() -> Player.playingVerse == 1);	// Gen 1:1 ends at Gen 1:2's 4200 ms
		assertEquals(firstWord(1), BART.mainView.highlightedWord);
		assertEquals(4200, position());
		key(bart, KeyEvent.KEYCODE_SPACE);
		assertNull(Player.myMediaPlayer);
		assertEquals("Play", BART.playerBar.playBtn.getText().toString());
		assertEquals(-1, BART.mainView.highlightedWord);
	}

	@Test
	public void nextAndPreviousVerseButtonsPlayTheNeighbouringVerse() throws Exception {
		start();
		click(BART.playerBar.nextPhraseBtn);	// stopped: the verse after the top one
		assertEquals(firstWord(1), BART.mainView.highlightedWord);
		assertEquals(4200, position());
		click(BART.playerBar.nextPhraseBtn);	// playing: the verse after the playing one
		assertEquals(firstWord(2), BART.mainView.highlightedWord);
		assertEquals(11800, position());
		click(BART.playerBar.prevPhraseBtn);
		assertEquals(firstWord(1), BART.mainView.highlightedWord);
		assertEquals(4200, position());
	}

	@Test
	@Config(shadows = SpeedShadow.class)
	public void speedBarSpeedsUpTheAudioAndTheHighlight() throws Exception {
		start();
		android.widget.SeekBar bar = BART.playerBar.speedSeekBar;
		for (int i = 0; i < 3; i++)	// from the default 3 (speed 1.0)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(6, bar.getProgress());
		assertTrue(new String(Files.readAllBytes(new File(TestApp.root(), "BART.opt").toPath())).contains("PlayerSpeed=6\n"));
		click(BART.playerBar.nextPhraseBtn);	// Gen 1:2, 4200 to 11800 ms
		assertEquals(1.3f, SpeedShadow.speed, 0.001f);
		long waited = waitFor(() -> Player.playingVerse == 2);
		assertTrue("highlight moved after " + waited + " ms", waited < 7000);	// 7600 ms at speed 1, 5846 at 1.3
	}

	@Test
	public void atTheChaptersEndPlayingGoesOnIntoTheNextChapter() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(22500, 0));
		BART bart = start("CurrentVerse=Gen 1:5");
		key(bart, KeyEvent.KEYCODE_SPACE);
		assertEquals(21900, position());	// Gen 1:5 plays to the end of the file
		waitFor(() -> Player.myMediaPlayer == null);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Audio file Gen002.mp3 was not found.", shadowOf(d).getTitle().toString());
	}

	@Test
	public void aVerseWithoutPhraseTimingPlaysTheNearestFollowingPhrase() throws Exception {
		phraseTiming(new int[] {2, 4200, 11800}, new int[] {3, 11800, 15600});	// phrases for Gen 1:2 and 1:3 only
		BART bart = start();
		key(bart, KeyEvent.KEYCODE_SPACE);	// Gen 1:1 at the top
		assertEquals(4200, position());
		assertEquals("Gen 1:2", Player.playingVerseRef);
	}

	@Test
	public void aPhraseOfTheChaptersLastVerseStopsAtItsOwnEnd() throws Exception {
		phraseTiming(new int[] {7, 15600, 21900}, new int[] {8, 21900, 26000});	// Gen 1:8 is the chapter's last verse
		BART bart = start("CurrentVerse=Gen 1:8");
		key(bart, KeyEvent.KEYCODE_SPACE);
		assertEquals("Gen 1:8", Player.playingVerseRef);
		assertEquals(21900, position());
		assertEquals(26000, Player.playUntil);
	}

	@Test
	public void theSameVersionInBothPanesIsNotPlayedTwice() throws Exception {
		BART bart = start("SplitLayout=true", "VersionLower=TST", "AlternateAudioBetweenWindows=true");
		key(bart, KeyEvent.KEYCODE_SPACE);
		waitFor(() -> !"Gen 1:1".equals(Player.playingVerseRef) || Player.version != BART.mainView.version);
		assertEquals("Gen 1:2", Player.playingVerseRef);
		assertSame(BART.mainView.version, Player.version);
	}

	/** Writes TST's phrase timing for Gen 1: each phrase is {verse, start ms, end ms}. */
	static void phraseTiming(int[]... phrases) throws Exception {
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(TestApp.root(), "TST.versePosn.bin")))) {
			o.writeInt(1);	// first chapter
			o.writeInt(36);	// chapter index
			for (int[] p : phrases) {
				o.writeInt(p[1]);
				o.writeInt(p[2]);
				o.writeShort(p[0]);
				o.writeShort(0);
				o.writeShort(-1);
			}
			o.writeInt(8);	// Gen 1 starts at 8, ends at 36
			o.writeInt(36);
		}
		Files.write(new File(TestApp.root(), "TSTVersion.txt").toPath(), "bPhraseTiming=true\n".getBytes(), StandardOpenOption.APPEND);
	}

	/** The position file's entry for a Gen 1 verse (canonical absolute verse = verse - 1). */
	static int savedPosition(int gen1Verse) throws Exception {
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(TestApp.root(), "TST.versePosn.bin"), "r")) {
			f.seek((gen1Verse - 1) * 4);
			return f.readInt();
		}
	}

	@Test
	public void setTimingWhileListeningSavesTheNextVersesPosition() throws Exception {
		start("SetPositions=true");
		click(BART.playerBar.playBtn);	// Gen 1:1 from 0 ms
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		click(BART.playerBar.setTimingBtn);
		assertEquals(firstWord(1), BART.mainView.highlightedWord);
		assertEquals(2750, savedPosition(2));	// 250 ms before the press
	}

	@Test
	public void nudgeAndClearRewriteTheVersesPosition() throws Exception {
		start("SetPositions=true", "CurrentVerse=Gen 1:2");	// stopped: the top verse is adjusted
		click(BART.playerBar.forwardBtn);
		assertEquals(4450, savedPosition(2));
		BART.playerBar.backBtn.performLongClick();
		assertEquals(4400, savedPosition(2));
		click(BART.playerBar.resetTimingBtn);
		assertEquals(0, savedPosition(2));
	}

	@Test
	public void twoVersionsWithAudioArePlayedVerseByVerseInTurn() throws Exception {
		TestApp.install("TSB");
		Files.write(new File(TestApp.root(), "TSBVersion.txt").toPath(), "bVersionHasAudio=true\n".getBytes(), StandardOpenOption.APPEND);
		Files.copy(new File(TestApp.root(), "TST.versePosn.bin").toPath(), new File(TestApp.root(), "TSB.versePosn.bin").toPath());
		new File(TestApp.root(), "tsbSound").mkdirs();
		Files.write(new File(TestApp.root(), "tsbSound/Gen001.mp3").toPath(), new byte[100]);
		BART bart = start("VersionNames=TST,TSB", "VersionLower=TSB", "SplitLayout=true", "AlternateAudioBetweenWindows=true", "PlayerSpeed=6");
		key(bart, KeyEvent.KEYCODE_SPACE);
		waitFor(() -> Player.version == BART.mainViewLower.version);
		assertEquals("Gen 1:1", Player.playingVerseRef);
		waitFor(() -> Player.version == BART.mainView.version);
		assertEquals("Gen 1:2", Player.playingVerseRef);
	}
}
