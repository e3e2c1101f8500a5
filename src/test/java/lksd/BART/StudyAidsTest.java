/*
 * Tests highlights, notes, footnote and cross-reference marks, Strong's definitions, root search
 * and the glossary by touching words in the main pane at positions computed from the app's layout.
 * launch resets the static notes state, writes options, starts the activity and idles for two
 * seconds; start also installs the version first. touch turns a word's coordinates into view
 * coordinates and holds the press for a given time, so phraseAction's 1000 ms press brings up the
 * phrase pop-up and choose picks an item from it. started builds the activity the app asked for,
 * and texts gathers its text for checking.
 */
package lksd.BART;

import static lksd.BART.VerseListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Highlights, notes, the glossary, definitions and footnotes. */
@RunWith(RobolectricTestRunner.class)
public class StudyAidsTest {
	/**
	 * Both fields are set again by each launch.
	 */
	BART bart;
	MainView mv;

	void start(String code) throws Exception {
		TestApp.install(code);
		launch(code);
	}

	void launch(String code) throws Exception {
		// A new process starts with no notes files open.
		Notes.notesIndexFile = Notes.notesFile = null;
		TestApp.options("VersionNames=" + code, "Version=" + code, "CurrentVerse=Gen 1:1");
		bart = TestApp.start().get();
		mv = BART.mainView;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The first word of verse vs that starts with text. */
	int word(int vs, String text) {
		Verse v = mv.version.getVerseFromCache(vs);
		// Words run from firstWd up to, but not including, lastWd. The first word with the prefix
		// is returned.
		for (int wd = v.firstWd; wd < v.lastWd; wd++)
			if (mv.version.getWordFromCache(wd, vs).word.startsWith(text)) return wd;
		throw new AssertionError("no " + text);
	}

	/** Touches the pane dx right of the start of word wd of verse vs and dy below its baseline. */
	void touch(int vs, int wd, float dx, float dy, long ms) {
		Word w = mv.version.getWordFromCache(wd, vs);
		float[] t = new float[9];
		mv.translate.getValues(t);
		float x = w.x + dx;
		// y adds the pane's current vertical translation, the verse's position, the extra offset
		// and the top margin to the word's own y. x uses the word's x without any translation.
		float y = t[Matrix.MTRANS_Y] + mv.getPosnOfVerse(vs) + mv.extraOfst + mv.marginTopBottom + w.y + dy;
		long down = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The gap between down and up decides the gesture: 1000 ms for a long press, 50 ms for a
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		mv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Half a second afterwards lets the tap or long-press handling finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Long-presses word wd of verse vs and picks item from the phrase pop-up. */
	void phraseAction(int vs, int wd, String item) {
		// A quarter of a line height above the baseline lands inside the word's glyphs.
		touch(vs, wd, 1, -mv.wordLineHeight / 4f, 1000);
		choose(item);
	}

	static void choose(String item) {
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).toString().startsWith(item)) {
				l.performItemClick(null, i, i);
				TestApp.idle();
				return;
			}
		fail("no item " + item);
	}

	/** Starts the pop-up activity that the app asked for, which must be of class c. */
	<T extends Activity> T started(Class<T> c) {
		// Takes the activity the app started for a result and checks its class before building it
		// from the same intent.
		Intent i = shadowOf(bart).getNextStartedActivityForResult().intent;
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String texts(Activity a) {
		StringBuilder b = new StringBuilder();
		collect(a.getWindow().getDecorView(), b);
		return b.toString();
	}

	static void collect(View v, StringBuilder b) {
		// Each TextView's text is followed by a bar, including empty text, in depth-first order;
		// one footnote comes back as "Hebrew: expansion.|".
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}

	@Test
	public void highlightIsKeptShownAndListed() throws Exception {
		start("TST");
		int wd = word(0, "beginning");
		phraseAction(0, wd, "Highlight");
		choose("Yellow");
		// The highlight file holds one byte per word index, and Yellow is stored as 1.
		assertEquals(1, Files.readAllBytes(new File(TestApp.root(), "TSTHighlighter").toPath())[wd]);
		// Flushing the cache makes the highlight be read again rather than come from a cached
		// word.
		Word.flushWordCache(mv.version);
		assertEquals(mv.hilightColors[1], mv.getHighlight(wd, 0));
		clickRight(bart, "Create highlight list");
		assertEquals(Arrays.asList("Gen 1:1"), BART.tagList.get("Highlights"));
		assertTrue(listFile().contains("TagList Highlights=Gen 1:1\n"));
	}

	@Test
	public void highlightListReadsOldVerseRecordsToTheLastVerse() throws Exception {
		start("TSB");
		Version v = mv.version;
		// Index of the first word of Gen 1:1 and of Rut 1:2.
		int gen = v.getVerseFromCache(0).firstWd, rut = v.getVerseFromCache(v.getVerseFromRef("Rut 1:2")).firstWd;
		// One byte for every word up to the last word of the last verse.
		byte[] colours = new byte[v.getVerseFromCache(v.nbrVerses - 1).lastWd];
		colours[gen] = 2;
		colours[gen + 2] = 3;
		colours[rut + 1] = 1;
		// Gen 1:1 gets two marks but one list entry. The last byte marks the last word of the last
		// verse, which has to appear as Jhn 1:5.
		colours[colours.length - 1] = 4;
		Files.write(new File(TestApp.root(), "TSBHighlighter").toPath(), colours);
		clickRight(bart, "Create highlight list");
		assertEquals(Arrays.asList("Gen 1:1", "Rut 1:2", "Jhn 1:5"), BART.tagList.get("Highlights"));
	}

	@Test
	public void noteIsWrittenMarkedOpenedAgainAndListed() throws Exception {
		start("TST");
		phraseAction(0, word(0, "beginning"), "Note");
		// View 13 is the note editor.
		assertEquals(13, bart.currentView);
		find(bart.getWindow().getDecorView(), EditText.class, null).setText("Compare John 1");
		find(bart.getWindow().getDecorView(), Button.class, "Save").performClick();
		TestApp.idle();
		assertEquals(0, bart.currentView);

		Verse v = mv.version.getVerseFromCache(0);
		Word last = mv.version.getWordFromCache(v.lastWd - 1, 0);
		// Just past the verse's last word: its width plus half the inter-word space plus one
		// pixel, where the note mark is tapped.
		touch(0, v.lastWd - 1, last.wordWidth + mv.interWordSpace / 2 + 1, -mv.wordLineHeight / 4f, 50);
		started(NoteActivity.class);
		assertTrue(NoteActivity.htmlText.contains("Compare John 1"));
		phraseAction(0, word(0, "beginning"), "Note");
		assertEquals("Compare John 1", find(bart.getWindow().getDecorView(), EditText.class, null).getText().toString());
		back(bart);
		answer(null);

		clickRight(bart, "Create notes list");
		assertEquals(Arrays.asList("Gen 1:1"), BART.tagList.get("Notes"));
	}

	@Test
	public void notesAreFoundAfterARestartAndFollowEdits() throws Exception {
		TestApp.install("TST");
		Files.write(new File(TestApp.root(), "Notes.txt").toPath(),
				"Rut 1:2\tNaomi\nwent home\nGen 1:1\tfirst\nGen 1:1\tsecond\n".getBytes());
		launch("TST");
		assertEquals("Naomi\nwent home", Notes.getNote("Rut 1:2"));
		assertEquals("second", Notes.getNote("Gen 1:1"));
		Notes.UpdateNote("Gen 1:3", "light");
		// An empty note drops Rut 1:2 from the notes list.
		Notes.UpdateNote("Rut 1:2", "");
		clickRight(bart, "Create notes list");
		assertEquals(Arrays.asList("Gen 1:1", "Gen 1:3"), BART.tagList.get("Notes"));

		// Edits past the waste limit compact the notes file; every note stays and later edits are kept.
		String page = new String(new char[1000]).replace('\0', 'x');
		// Six edits of more than 1000 characters each append over 6000 bytes, so the file can stay
		// under 3000 bytes only if it was compacted.
		for (int i = 0; i < 6; i++)
			Notes.UpdateNote("Gen 1:1", page + i);
		Notes.UpdateNote("Gen 1:4", "good");
		assertTrue(new File(TestApp.root(), "Notes.txt").length() < 3000);
		assertEquals(page + 5, Notes.getNote("Gen 1:1"));
		assertEquals("light", Notes.getNote("Gen 1:3"));
		assertEquals("good", Notes.getNote("Gen 1:4"));
		// A new launch reads the compacted file.
		launch("TST");
		assertEquals(page + 5, Notes.getNote("Gen 1:1"));
		assertEquals("", Notes.getNote("Rut 1:2"));
	}

	@Test
	public void boldOverASelectionDraggedBackwardsWrapsIt() throws Exception {
		start("TST");
		phraseAction(0, word(0, "beginning"), "Note");
		EditText note = find(bart.getWindow().getDecorView(), EditText.class, null);
		note.setText("light and dark");
		// The selection runs from 9 back to 6, which is the word "and".
		note.setSelection(9, 6);
		assertTrue(note.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.bold)));
		assertEquals("light <b>and</b> dark", note.getText().toString());
	}

	/** Taps the footnote mark drawn after word wd of verse vs and returns the pop-up's text. */
	String footnote(int vs, int wd) {
		Word w = mv.version.getWordFromCache(wd, vs);
		// The mark is tapped one inter-word space past the word's full width.
		touch(vs, wd, w.fullWidth + mv.interWordSpace, -mv.wordLineHeight / 4f, 50);
		return texts(started(FootnoteActivity.class));
	}

	@Test
	public void footnoteAndCrossReferenceShowFromTheirMarks() throws Exception {
		start("TST");
		assertEquals("Hebrew: expansion.|", footnote(5, word(5, "firmament")));
		assertEquals("Jhn 1:1|", footnote(0, word(0, "beginning")));
	}

	@Test
	public void definitionShowsFromTheStrongsLine() throws Exception {
		// The plain sample with its interlinear lines shown, so that a word has a Strong's line.
		File source = new File(TestApp.root(), "TSB.txt");
		TestApp.root().mkdirs();
		Files.write(source.toPath(), new String(Files.readAllBytes(new File("stubs/sample/TSB.txt").toPath()))
				.replace("bHasGloss=true", "bHasGloss=true\nbFullParsing=true").getBytes());
		stubs.VersionBuilder.build(source, TestApp.root());
		launch("TSB");
		// A quarter of the word line, plus the transliteration and gloss lines, plus half of the
		// Strong's line, puts the tap on the middle of the Strong's line.
		int lines = mv.wordLineHeight / 4 + mv.translitLineHeight + mv.glossLineHeight + mv.strongsLineHeight / 2;
		touch(0, word(0, "made"), 1, lines, 50);
		String shown = texts(started(DefnActivity.class));
		assertTrue(shown, shown.contains("Original Word: |made|") && shown.contains("Short Definition: |created|"));
	}

	@Test
	public void theFirstRootSearchFindsTheWordsOfTheTappedRoot() throws Exception {
		// A fully parsed version: each word's gloss, transliteration, Strong's number, parsing and root.
		TestApp.root().mkdirs();
		File source = new File(TestApp.root(), "GNT.txt");
		Files.write(source.toPath(), String.join("\n", "Code=GNT", "bHasGloss=true", "bFullParsing=true", "",
				"Jhn 1:1 En|in|en|G1722|PREP|en arche|beginning|arche|G746|N|arche en|was|en|G1510|V|eimi",
				"Jhn 1:2 houtos|this|houtos|G3778|D|houtos en|was|en|G1510|V|eimi").getBytes());
		stubs.VersionBuilder.build(source, TestApp.root());
		launch("GNT");
		// Same sum as for definitions, down to the middle of the root line.
		int lines = mv.wordLineHeight / 4 + mv.translitLineHeight + mv.glossLineHeight + mv.strongsLineHeight
				+ mv.parseLineHeight + mv.wordRootLineHeight / 2;
		// The word after arche is en, whose root eimi appears once in each verse, giving the two
		// hits.
		touch(0, word(0, "arche") + 1, 1, lines, 50);
		SearchTest search = new SearchTest();
		search.bart = bart;
		assertEquals("eimi", search.view().textView.getText().toString());
		assertEquals(2, search.hits().size());
	}

	@Test
	public void glossaryOpensFromTheDrawerWithItsEntries() throws Exception {
		start("TST");
		ListView menu = bart.mDrawerListLeft;
		int item = 0;
		// Steps through the drawer to the Glossary item and stops on it.
		while (item < menu.getAdapter().getCount() && !(menu.getAdapter().getItem(item) instanceof ObjectDrawerItem
				&& "Glossary".equals(((ObjectDrawerItem) menu.getAdapter().getItem(item)).name)))
			item++;
		assertTrue("no Glossary item", item < menu.getAdapter().getCount());
		menu.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// View 15 is the glossary list.
		assertEquals(15, bart.currentView);
		ListView rows = GlossaryListView.listView;
		assertEquals(2, rows.getChildCount());
		GlossaryListRow row = find(rows.getChildAt(0), GlossaryListRow.class, null);
		StringBuilder defn = new StringBuilder();
		for (int id : row.glossaryDefn)
			defn.append(row.new LocWord(id).word).append(' ');
		assertEquals("firmament", row.glossaryWord);
		assertTrue(defn.toString(), defn.toString().startsWith("the dome of the sky,"));
	}
}
