/*
 * Tests the audio file management list in Settings: how its rows look and what a long-click
 * deletes. writeAudio puts three mp3 files in the version's sound folder, and open then starts the
 * app on TST. open presses S for Settings, taps the audio file management button and expands the
 * first folder row. rows reads the list back as text, and longClickAndConfirm deletes a row and
 * answers yes. The last test serves the folder through an SdCard documents provider, so deletion
 * has to go through a granted tree.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Settings' audio file management lists the audio folders and deletes a book's or a version's audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioFileManagementTest {
	File sound;

	/** Puts Gen 1, Gen 2 and Rut 1 audio of TST in the app's folder. */
	void writeAudio() throws Exception {
		sound = new File(TestApp.root(), "tstSound");
		sound.mkdirs();
		// The sizes 100, 200 and 50 give the totals the tests check: 350 for the folder, 300 for
		// Gen (two chapters) and 50 for Rut.
		Files.write(new File(sound, "Gen001.mp3").toPath(), new byte[100]);
		Files.write(new File(sound, "Gen002.mp3").toPath(), new byte[200]);
		Files.write(new File(sound, "Rut001.mp3").toPath(), new byte[50]);
	}

	/** Starts on TST and opens Settings' audio file management with the first folder expanded. */
	static AudioFileManagement open() throws Exception {
		TestApp.install("TST");
		TestApp.options("VersionNames=TST", "Version=TST", "CurrentVerse=Gen 1:1");
		BART bart = TestApp.start().get();
		// The S key opens Settings, so currView must then be a SettingView for the cast below to
		// work.
		bart.onKeyUp(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
		TestApp.idle();
		((SettingView) bart.currView).bAudioFileManagement.performClick();
		TestApp.idle();
		AudioFileManagement list = (AudioFileManagement) bart.currView;
		list.performItemClick(list.getChildAt(0), 0, 0);	// a tap on the folder opens it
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
		// The listener is called directly; the latest dialog is then the confirmation, and its
		// positive button is YES.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	static String latestAlert() {
		return Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void listsTheAudioFilesAndDeletesABooksAudio() throws Exception {
		writeAudio();
		AudioFileManagement list = open();
		assertEquals(Arrays.asList(sound.getAbsolutePath() + " 350 bytes", "Gen 300 bytes", "Rut 50 bytes"), rows(list));
		// Row 1 is Gen, so both Gen files go and only Rut001.mp3 is left.
		longClickAndConfirm(list, 1);
		assertEquals("2 audio files deleted", latestAlert());
		assertArrayEquals(new String[]{"Rut001.mp3"}, sound.list());
		// The folder total drops from 350 to 50, leaving the folder row and the Rut row.
		assertEquals(Arrays.asList(sound.getAbsolutePath() + " 50 bytes", "Rut 50 bytes"), rows(list));
	}

	@Test
	public void longClickOnAFolderDeletesTheVersionsAudio() throws Exception {
		writeAudio();
		// A long-click on row 0 deletes all three files and the folder itself.
		longClickAndConfirm(open(), 0);
		assertEquals("3 audio files deleted", latestAlert());
		assertFalse(sound.exists());
	}

	/**
	 * Stand-in for the system's documents provider of an SD card that java.io may not write: document ids
	 * "primary:<path>" name files under {@link #card}.
	 */
	public static class SdCard extends ContentProvider {
		static final String AUTHORITY = "com.android.externalstorage.documents";
		static File card;

		static File file(Uri u) {
			// For example, the id "primary:BART/tstSound" names card/BART/tstSound.
			return new File(card, DocumentsContract.getDocumentId(u).substring("primary:".length()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
			// Each child is returned as a document id made by appending "/name" to the parent's
			// id.
			for (String name : file(uri).list())
				c.addRow(new Object[]{DocumentsContract.getDocumentId(uri) + "/" + name});
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The delete request comes through call, with the document's Uri in the extras.
			if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method))	// name kept by android.provider
				file((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI)).delete();
			return null;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aFolderJavaCannotWriteIsDeletedThroughTheGrantedSdCardTree() throws Exception {
		SdCard.card = new File(TestApp.root().getParentFile(), "sdcard");
		File onCard = new File(SdCard.card, "BART/tstSound");
		onCard.mkdirs();
		Files.write(new File(onCard, "Gen001.mp3").toPath(), new byte[100]);
		TestApp.root().mkdirs();
		// The folder java.io sees links to a place it cannot write, so the files on the card can
		// only go through the granted tree.
		Files.createSymbolicLink(new File(TestApp.root(), "tstSound").toPath(), new File("/proc/sys").toPath());	// no one may write there
		Robolectric.setupContentProvider(SdCard.class, SdCard.AUTHORITY);
		// The persisted grant covers the tree "primary:BART", which holds BART/tstSound on the
		// card.
		RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
				DocumentsContract.buildTreeDocumentUri(SdCard.AUTHORITY, "primary:BART"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		AudioFileManagement list = open();
		longClickAndConfirm(list, 0);
		// Deletion may finish later, so this polls for up to 5 seconds, idling the app between
		// short sleeps.
		for (long t0 = System.currentTimeMillis(); onCard.exists() && System.currentTimeMillis() - t0 < 5000; TestApp.idle())
			Thread.sleep(20);
		assertFalse(onCard.exists());
	}
}
