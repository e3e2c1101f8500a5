package lksd.BART;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Job 21, audio half: Settings' audio file management lists the audio folders and deletes a book's or a version's audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioFileManagementTest {
	File sound;

	/** Starts on TST with Gen 1, Gen 2 and Rut 1 audio and opens Settings' audio file management. */
	AudioFileManagement open() throws Exception {
		TestApp.install("TST");
		sound = new File(TestApp.root(), "tstSound");
		sound.mkdirs();
		Files.write(new File(sound, "Gen001.mp3").toPath(), new byte[100]);
		Files.write(new File(sound, "Gen002.mp3").toPath(), new byte[200]);
		Files.write(new File(sound, "Rut001.mp3").toPath(), new byte[50]);
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		BART bart = TestApp.start().get();
		bart.onKeyUp(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
		TestApp.idle();
		((SettingView) bart.currView).bAudioFileManagement.performClick();
		TestApp.idle();
		AudioFileManagement list = (AudioFileManagement) bart.currView;
		list.expandGroup(0);
		TestApp.idle();
		return list;
	}

	static List<String> rows(AudioFileManagement list) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			r.add(((TextView) ((android.view.ViewGroup) list.getChildAt(i)).getChildAt(i == 0 ? 1 : 0)).getText().toString());
		return r;
	}

	/** Long-clicks the row at the list position and answers YES. */
	static void longClickAndConfirm(AudioFileManagement list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	static String latestAlert() {
		return Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void listsTheAudioFilesAndDeletesABooksAudio() throws Exception {
		AudioFileManagement list = open();
		assertEquals(Arrays.asList(sound.getAbsolutePath() + " 350 bytes", "Gen 300 bytes", "Rut 50 bytes"), rows(list));
		longClickAndConfirm(list, 1);
		assertEquals("2 audio files deleted", latestAlert());
		assertArrayEquals(new String[]{"Rut001.mp3"}, sound.list());
		assertEquals(Arrays.asList(sound.getAbsolutePath() + " 50 bytes", "Rut 50 bytes"), rows(list));
	}

	@Test
	public void longClickOnAFolderDeletesTheVersionsAudio() throws Exception {
		longClickAndConfirm(open(), 0);
		assertEquals("3 audio files deleted", latestAlert());
		assertFalse(sound.exists());
	}
}
