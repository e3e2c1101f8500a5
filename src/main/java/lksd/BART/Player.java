/*
 * Plays chapter mp3 audio one verse or phrase segment at a time, keeping the highlighted and
 * scrolled text in step, and lets the user record and adjust the stored verse start times.
 * playVerse finds the chapter file, seeks to the segment start taken from the verse's mp3Posn or
 * from the phraseTiming list loaded by getChapterTimings, and schedules a CustomTimerTask for when
 * the segment should end at the chosen speed. That task picks and plays the next segment,
 * alternating between split windows when both have verse-timed audio. All playback state sits in
 * static fields shared by these methods, and stop releases the previous MediaPlayer and timer
 * before playVerse creates new ones. doPlayer turns player-bar command labels into these calls and
 * into writes to the version's position file, downloadMP3 offers to fetch a missing file, and
 * convertPositionFile builds the binary phrase timing file that getChapterTimings reads.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Player {

    /**
     * version is the version whose audio is current; startingVersion is the window where
     * alternating playback began, and playback returns to it after each verse played in the other
     * window.
     */
    static Version version, startingVersion;
    /**
     * Cache index of the verse being played, or -1 when none is chosen; passing -1 on to playVerse
     * makes it use the verse at the top of the view.
     */
    static int playingVerse = -1;
    /**
     * Reference text of playingVerse, used to find the same verse in the other split window even
     * when the two versions number their verses differently.
     */
    static String playingVerseRef = "";
	/**
	 * Millisecond position where the current segment ends; CustomTimerTask treats a value at or
	 * past the file duration as the end of the chapter.
	 */
	static int playUntil = -1;
	/**
	 * The only player instance; stop releases it and sets the field to null, so null means nothing
	 * is loaded.
	 */
	static MediaPlayer myMediaPlayer;
	/**
	 * Fires updateDisplay at the end of the current segment; null means no segment is scheduled,
	 * which playNext checks before acting.
	 */
	public static Timer timer;
	/**
	 * The most recently scheduled task; a task that fires after playback was restarted sees it is
	 * no longer this one and does nothing.
	 */
	static TimerTask updateDisplay;
	/**
	 * Set by startPlayingVerse and playNext from which window the next segment plays in.
	 */
	static int playingVersion = 1;	// 1 for upper version, 2 for lower version in playing order
	static boolean bBothWindowsHaveAudio = false;
	static long scrollSpeed  = 500L;	// scroll animation duration
	static float playScrollIncrement = 5;
	/**
	 * Cache index of verse 1 in the chapter whose phrase timings are loaded; a phrase's verse
	 * number maps to firstVerseInChap + verse - 1, so with firstVerseInChap 500, phrase verse 3 is
	 * index 502.
	 */
	static int firstVerseInChap;
	/**
	 * Index into timing of the phrase now playing; -1 until a chapter's timings are loaded.
	 */
	static int phraseInx = -1;
	/**
	 * Holds the phrases of one chapter only; getChapterTimings replaces the whole list on each
	 * load.
	 */
	static ArrayList<phraseTiming> timing = new ArrayList<phraseTiming>();
	/**
	 * When set, the verse's top for visibility checks is moved down by its first word's y, so a
	 * heading above the verse does not have to be on screen.
	 */
	static boolean bSkipHeadingsInHighlight = false;
	static boolean bMyHebrew = true;

	/**
	 * One record of the phrase timing file: start and end in milliseconds, the verse number within
	 * the chapter, and the word range; a negative lastWord makes playVerse match the phrase to any
	 * word of its verse.
	 */
	public static class phraseTiming {
		int start, verse, firstWord, lastWord, end;
		
		public phraseTiming(int theVerse, int theFirstWord, int theLastWord, int theStart, int theEnd) {
			verse = theVerse;
			firstWord = theFirstWord;
			lastWord = theLastWord;
			start = theStart;
			end = theEnd;
		}
	}

	public static void startPlayingVerse(Version versionToPlay, int verseToPlay, int wdNbr) {
		// Entry point for starting playback.  When both split windows have verse-timed audio,
		// remembers which window playback starts in so it can alternate between them.

		bBothWindowsHaveAudio = false;
		// Alternation needs a split layout, the alternating option, and two different non-book
		// versions shown in the two windows.
		if (BART.bSplitLayout && BART.bPlayTwoWindowsAlternating && BART.mainView != null && BART.mainView.version != null && !BART.mainView.version.bBook &&
				BART.mainViewLower != null && BART.mainViewLower.version != null && !BART.mainViewLower.version.bBook &&
				!BART.mainView.version.version.equals(BART.mainViewLower.version.version)) {
			// Both versions must have verse timing; a version with phrase timing never takes part
			// in alternation.
			bBothWindowsHaveAudio = (BART.mainView.version.bVersionHasAudio && !BART.mainView.version.bPhraseTiming &&
			                        BART.mainViewLower.version.bVersionHasAudio && !BART.mainViewLower.version.bPhraseTiming);
			// If both windows have audio, then rearrange which one to start with, and which verse is the entry.
			if (bBothWindowsHaveAudio) {
				// Starting from the lower window, wdNbr is replaced by that verse's first word in
				// the lower version's own word numbering.
				if (versionToPlay != BART.mainView.version) {	// lower window identifies the starting verse
					wdNbr = BART.mainViewLower.version.getVerseFromCache(verseToPlay).firstWd;	// Get start word of verse
				}
				startingVersion = versionToPlay;
				// 1 means the upper (main) window plays first, 2 the lower one.
				playingVersion = (versionToPlay==BART.mainView.version)?1:2;
			}
		}
		playVerse(versionToPlay, verseToPlay, wdNbr);
	}	// end of startPlayingVerse
	
	/**
	 * Plays one segment starting at cache index verseToPlay (negative means the verse at the top
	 * of the view); in phrase timing, wdNbr >= 0 picks the phrase containing that word, while -1
	 * keeps the phraseInx set by the caller. It returns without playing after a timing error or
	 * when a download has to be offered.
	 */
	public static void playVerse(Version versionToPlay, int verseToPlay, int wdNbr) {
		version = versionToPlay;
		// MTRANS_Y is negative when the text is scrolled down, so its negation is the pixel offset
		// of the view's top.
		if (verseToPlay < 0) {
			float[] matrix = new float[12];
			version.mainView.translate.getValues(matrix);
			verseToPlay = version.mainView.getVsAtPosn(-(int)matrix[Matrix.MTRANS_Y]);
		}
		Verse vs = version.getVerseFromCache(verseToPlay);
		// Book numbers in Verse are 1-based, hence bk-1 when indexing the version's book names.
		File file = getAudioFile(version, version.book[vs.bk-1], vs.ch);

		// In alternation, when the other window's chapter file is missing and automatic download
		// is off, alternation is turned off and playback moves on in the starting window to the
		// verse after the same reference, which that window has already played.
		if (bBothWindowsHaveAudio && !file.exists() && version!=startingVersion && !BART.bDownloadAlternateAudioIfNeeded) {
			bBothWindowsHaveAudio = false;
			BART.msg("Version "+version.version+" doesn't have audio downloaded. Double-click a verse to download.");
			verseToPlay = startingVersion.getVerseFromRef(version.book[vs.bk-1], vs.ch, vs.vs)+1;
			version =  startingVersion;	// Switch back to starting window
			vs = version.getVerseFromCache(verseToPlay);
			file = getAudioFile(version, version.book[vs.bk-1], vs.ch);
		}

		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			// Releasing first keeps a single MediaPlayer alive and cancels the old timer so its
			// task cannot fire into the new segment.
			stop();	// release the previous player and timer
			myMediaPlayer = MediaPlayer.create(version.mainView.getContext(), uri);
			// MediaPlayer.create returns null when the file cannot be prepared; the file is then
			// deleted and offered for download again.
			if (myMediaPlayer == null) {
				file.delete();
				downloadMP3(version, vs, file, verseToPlay);
				return;
			}

			int playFrom = 0;
			// The following verse supplies the segment end in verse timing and shows whether the
			// next verse starts a new chapter.
			Verse vsPlus1 = Verse.getVerseFromCache(version, verseToPlay+1);
			if (version.bPhraseTiming) {
				// Timings are reloaded whenever a word is given; callers that pass -1 have already
				// moved phraseInx and want it kept.
				if (wdNbr>=0 || timing == null ) {
					firstVerseInChap = verseToPlay - vs.vs + 1;
					getChapterTimings(version.versePosnFile, vs.ch);	// load phraseTiming list
					if (timing.size() > 0) {
						phraseInx = 0;
						int nearest = 0;
						// Finds the first phrase of verse vs.vs whose word range holds wdNbr, or
						// whose lastWord is negative. For verse 3 and word 40, with phrases (3,
						// words 30-35) and (3, words 36-45), the second one is chosen.
						while (phraseInx < timing.size() && (vs.vs != timing.get(phraseInx).verse ||
							   (timing.get(phraseInx).lastWord >= 0 && (wdNbr < timing.get(phraseInx).firstWord || wdNbr > timing.get(phraseInx).lastWord)))) {
							// Tracks the phrase with the smallest verse number after vs.vs:
							// nearest is replaced while it still points at a verse at or before
							// vs.vs, or when this phrase's verse is smaller. With vs.vs 5 and
							// phrases for verses 4, 6 and 7, nearest ends on the verse 6 phrase.
							if (vs.vs < timing.get(phraseInx).verse && (timing.get(nearest).verse <= vs.vs || timing.get(phraseInx).verse < timing.get(nearest).verse)) {
								// remember the closest following phrase in case no phrase matches
								nearest = phraseInx;
							}
							phraseInx++;
						}
						// No phrase matched, so playback falls back to nearest (the first phrase
						// when no later verse has one), and verseToPlay is moved to that phrase's
						// verse so the scrolling below follows the audio.
						if (phraseInx >= timing.size()) {
							phraseInx = nearest;
							verseToPlay = firstVerseInChap + timing.get(nearest).verse - 1;	// Set for text scrolling
						}
					}
				}
				// With no phrases for this chapter the whole file plays from position 0.
				if (timing != null && timing.size() > 0) {
					playFrom = timing.get(phraseInx).start;
					playUntil = timing.get(phraseInx).end;
				} else
					playUntil = myMediaPlayer.getDuration();
			} else {	// verse timing
				// The start is the magnitude of mp3Posn, so a negative stored value seeks to the
				// same place as its positive value; a start past the file's length zeroes this
				// verse's entry and stops.
				playFrom = (vs.mp3Posn<0)?-vs.mp3Posn:vs.mp3Posn;
				if (playFrom<0 || playFrom > myMediaPlayer.getDuration()) {
					BART.msg("Resetting erroneous verse timing");
					clearVerse(version, verseToPlay);
					return;
				}
				// In verse timing a segment ends where the next verse's recorded start is.
				playUntil = vsPlus1.mp3Posn;
			}
			myMediaPlayer.seekTo(playFrom);
			// A segment end that is negative, before the start, or past the file's length zeroes
			// the next verse's entry and stops; an end of 0 or a next verse numbered 1 is not
			// checked. For example, a start of 12000 with an end of 9000 is reset.
			if (vsPlus1.vs!=1 && playUntil!=0 && (playUntil<0 || playFrom>playUntil || playUntil>myMediaPlayer.getDuration())) {
				BART.msg("Resetting erroneous verse timing");
				clearVerse(version, verseToPlay+1);
				return;
			}
			// Without a usable end, or in verse timing when the next verse opens a new chapter,
			// playback runs to the end of the file. An intro verse 0 still stops at verse 1's position.
			if (playUntil <= 0 ||	// If no timing is defined
				(!version.bPhraseTiming && (vsPlus1.vs==0 ||
				(vsPlus1.vs==1 && vs.vs != 0))))	// next verse starts a new chapter, and this verse is not 0 (intro)
				playUntil = myMediaPlayer.getDuration();	// play to end of file

			// Milliseconds of wall time until the segment ends at the chosen speed: a 10000 ms
			// segment at a factor of 1.25 gives an 8000 ms delay.
			int delay = (int)((playUntil - playFrom) / BART.speed[BART.playerSpeed] );
			
			float[] matrix = new float[12];
			version.mainView.translate.getValues(matrix);
			
			// Pixel span of the verse in the layout; the bottom adds one line height so the
			// verse's last line counts as needing to be visible.
			int posnTop = version.mainView.getPosnOfVerse(verseToPlay) +
				(bSkipHeadingsInHighlight? version.getWordFromCache(vs.firstWd, verseToPlay).y : 0);
			int posnBottom = version.mainView.getPosnOfVerse(verseToPlay + 1) + version.mainView.totalLineHeight;
			// Scrolls only when sync is on and the verse is not wholly between the view's top and
			// its height less the margin.
			if (BART.bSyncVerse && (posnTop < -matrix[Matrix.MTRANS_Y] ||
				posnBottom > -matrix[Matrix.MTRANS_Y] + version.mainView.getHeight() - version.mainView.marginTopBottom) ) {
				// Playing verse is not fully visible, so scroll to it
				int playingNow = version.mainView.getVsAtPosn(-(int)matrix[Matrix.MTRANS_Y]);
				BART.debug("playVerse", "scrolling from "+version.getRefFromVerse(playingNow)+" to "+version.getRefFromVerse(verseToPlay), Level.INFO);
				// Jumps of more than 100 verses go straight to the reference instead of laying out
				// every verse in between.
				if (Math.abs(verseToPlay-playingNow)>100) {
					version.mainView.tryGoToRef(version.book[vs.bk-1], vs.ch, vs.vs);	// sets letters and scrolls to position
				} else {
					// Lay out verses between the current and new positions, keep the screen looking the same,
					// then animate the scroll to the new verse
					float diff = 0;
					// Same verse: diff is the distance that brings the verse's top to the view's
					// top.
					if (verseToPlay==playingNow)
						diff = -posnTop - (int)matrix[Matrix.MTRANS_Y];
					else {
						int playingTop = version.mainView.getPosnOfVerse(playingNow);
						int dir = (verseToPlay>playingNow)?1:-1;
						// Moving forward, verses are laid out up to the target; moving back,
						// layout stops two verses before the target (or at 0) so the verses just
						// above it also get their positions.
						int finalPosn = (verseToPlay>playingNow)?verseToPlay:((verseToPlay>=2)?verseToPlay-2:0);
						// Laying out verses can change the stored position of the verse now on
						// screen; the difference between newTop and playingTop measures that
						// change so the translation can be corrected and the screen does not jump.
						for (int vs2 = playingNow; vs2 != finalPosn; vs2 += dir)
							version.mainView.getVerseWordPosns(vs2,0);
						int newTop = version.mainView.getPosnOfVerse(playingNow);
						int playingPosn = version.mainView.getPosnOfVerse(verseToPlay);
						float homePosn = -matrix[Matrix.MTRANS_Y] - playingPosn;
						int offset = newTop - playingTop;
						// Distance from the current top to the target verse, plus the layout
						// shift.
						diff = homePosn + offset;
						// only move a maximum of 1000 pixels
						if (Math.abs(diff)>1000) {
							if (diff>0) {
								matrix[Matrix.MTRANS_Y] = -(int) playingPosn - 1000;
								diff = 1000;
							} else {
								matrix[Matrix.MTRANS_Y] = -(int) playingPosn + 1000;
								diff = -1000;
							}
						} else {
							// Short moves only compensate the layout shift before animating.
							matrix[Matrix.MTRANS_Y] -= offset;
						}
						version.mainView.translate.setValues(matrix);
					}
					version.mainView.onAnimateMove(0,diff, scrollSpeed);
				}
			}

			// A fresh task and timer per segment; the task's identity is what playNext compares
			// with updateDisplay.
			updateDisplay = new CustomTimerTask();
			timer = new Timer();
			timer.schedule(updateDisplay, delay);
			
			BART.playerHighlightMode = "verse";
			version.mainView.highlightedWord = vs.firstWd;
			playingVerse = verseToPlay;
			playingVerseRef = version.getRefFromVerse(verseToPlay);
			
			if (version.mainView.timer!= null) {
				version.mainView.timer.cancel();version.mainView.timer = null;
			}
			version.mainView.reDraw();

			// The other window highlights the same reference, found through playingVerseRef, so
			// both texts show the verse being heard.
			if (BART.bSplitLayout) {
				// Highlight the same verse in the other window
				Version vOther = (version.mainView.bMainWindow?BART.mainViewLower:BART.mainView).version;
				Verse vs1 = vOther.getVerseFromCache(vOther.getVerseFromRef(playingVerseRef));
				vOther.mainView.highlightedWord = vs1.firstWd;
			}
			// PlaybackParams is available only from API 23; setSpeed uses the same factor as the
			// timer delay.
			if (Build.VERSION.SDK_INT >= 23)
				setSpeed();
			if (BART.bKeepAwakeWhilePlaying)
				BART.mainView.setKeepScreenOn(true);
			myMediaPlayer.start();
        	BART.playerBar.setPlayerBtnToStop();
		} else {
			// No local file: the download dialog keeps verseToPlay so playback can start there
			// once the file arrives.
			downloadMP3(version, vs, file, verseToPlay);
		}
	}	// end playVerse

	/**
	 * Applies the factor at index playerSpeed of BART.speed, the same factor playVerse divides the
	 * segment length by.
	 */
	private static void setSpeed() {
		PlaybackParams myPlayBackParams = new PlaybackParams();
		myPlayBackParams.setSpeed(BART.speed[BART.playerSpeed]);
		myMediaPlayer.setPlaybackParams(myPlayBackParams);
	} // end setSpeed
	
	/**
	 * Builds "<audio version lowercase>Sound/<Book><3-digit chapter>.mp3" (book versions use the
	 * upper-case audio version instead of the book), e.g. audio version Abc, book gen, chapter 5
	 * gives abcSound/Gen005.mp3; chapter 5 becomes "1005" and loses its first digit. The result
	 * may not exist, and callers check that.
	 */
	static File getAudioFile(Version versionToPlay, String book, int chap) {
		// Translate versionName and book to mp3 directory name
        String ver = BART.getAudioVersion(versionToPlay.version);

        String fn = ver.toLowerCase()+"Sound/" +
                (versionToPlay.bBook?ver.toUpperCase():book.substring(0,1).toUpperCase()+book.substring(1))
                +("" + (chap+1000)).substring(1) + ".mp3";

		File f = new File(BART.audioFileRoot, fn);
		if (!f.exists()) {
            // Second try: searches storage for the same file under an upper-case folder name,
            // after the regex removes the first path segment up to its slash.
            f = findAudioFile(ver.toUpperCase()+"Sound/" + fn.replaceAll("^[^/]*/",""));
		}
		// findAudioFile returns null when nothing is found, so both null and a missing file fall
		// through to the shared-folder path.
		if (f == null || ! f.exists()) {
			File root = new File(Environment.getExternalStorageDirectory(), "bstfolder/BstSharedFolder/"+BART.BARTActivity.rootFolderName);
			f = new File(root, fn);
		}
		return f;
	}	// end getAudioFile

	private static void downloadMP3(final Version version, Verse vsInfo, final File f, final int curVs) {
        // Builds chapter and whole-book download URLs for the version's audio source and offers the download.
        short bk = vsInfo.bk, ch = vsInfo.ch;
		BART.debug("Downloading audio file for " + f.getName());
        AlertDialog.Builder ad = new AlertDialog.Builder(BART.BARTActivity);
        // chNbr is the chapter as two digits and chNbr2 as three, both made by adding 100 or 1000
        // and dropping the first digit (chapter 7 gives 07 and 007); numBkName pads the book
        // number to two digits.
        String downloadURL = "", shortDownloadURL = "", bkName = "", numBkName = (bk<10?"0":"") + bk, chNbr = ("" + (ch+100)).substring(1), chNbr2 = ("" + (ch+1000)).substring(1);
        bkName = version.book[bk-1];

        String sToVersion = version.version;
		// bMyHebrew chooses between two sources with different folder and file naming.
		if ("HEB".equals(sToVersion)) {
			if (bMyHebrew) {
				String bkE = getLongBook(bkName);
				downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/HEB/"+bkE.replaceAll(" ","")+"/"+bkName+chNbr2+".mp3";
				shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/HEB/"+bkE.replaceAll(" ","")+"/"+bkName+"~.mp3";
			} else {
				// Maps the 1-based book number to that source's file code; index 0 is unused.
				String[] abkOrder = new String[]{"", "01", "02", "03", "04", "05", "06", "07", "29", "08a", "08b", "09a", "09b", "25a", "25b", "35a", "35b", "33", "27", "26", "28", "31", "30", "10", "11", "32", "12", "34", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
				// Book 19 chapters from 100 up use a letter plus the last digit: chapter 119 gives
				// div 1, so chNbr is b9.
				if (bk==19 && ch>=100) {
					int div = (ch-100)/10;
					chNbr = "abcdef".substring(div,div+1) + ch%10;
				}
				downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://www.mechon-mamre.org/mp3/t" + abkOrder[bk] + chNbr + ".mp3";
				shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://www.mechon-mamre.org/mp3/t" + abkOrder[bk] + "~.mp3";
			}

		} else if ("GNT".equals(sToVersion)) {
			String bkE = getLongBook(bkName);
			downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/GNT/"+bkE.replaceAll(" ","")+"/"+bkName+chNbr2+".mp3";
			shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/GNT/"+bkE.replaceAll(" ","")+"/"+bkName+"~.mp3"; // ~ will indicate to do entire book

		} else if ("KSE".equals(sToVersion)) {
			downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/KSU/KSU"+(chNbr2)+".mp3";
			shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/KSU/KSU~.mp3"; // ~ will indicate to do entire book
			// The name is replaced so the saved file and the Book button use it instead of the
			// book name.
			bkName = "KSU";

		} else if ("KSF".equals(sToVersion)) {
			downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/KSS/KSS"+(chNbr2)+".mp3";
			shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/KSS/KSS~.mp3"; // ~ will indicate to do entire book
			bkName = "KSS";

		} else if ("PNJ".equals(sToVersion)) {
			// File names use the lowercase long book name and the two-digit chapter.
			String bkLower = BARTData.longBookNameNor[bk-1].toLowerCase();
			downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://www.wordpocket.com/audio_files/pa/"+numBkName+"_"+bkLower+"/Bible_pa_"+numBkName+"_" + bkLower+ "_" + chNbr+".mp3";
			shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://www.wordpocket.com/audio_files/pa/"+numBkName+"_"+bkLower+"/Bible_pa_"+numBkName+"_"+bkLower+"_~.mp3";

		} else if ("URD".equals(sToVersion) || "UWG".equals(sToVersion)) {
			if (BART.bAltAudio) {
				// The skip list is set only once per version; wrapping it and the key in commas
				// makes "Exo 3" match only that chapter and not Exo 30.
				if (version.altUrduAudioDontDownload == null)	// chapters without alternate Urdu audio
					version.altUrduAudioDontDownload = "Exo 3,Exo 16,Exo 20,Deu 18,Jos 5,2Ki 2,2Ki 9,2Ki 11,2Ch 1,2Ch 2,Ezr 8,Psa 66,Psa 67,Psa 68,Pro 4,Isa 11,Jhn 8,Act 5,1Jn 3";
				if (("," + version.altUrduAudioDontDownload + ",").contains("," + bkName + " " + ch + ",")) {
					BART.alert("Play Audio", "Audio is not yet available for this chapter. We trust that it will be soon. Please check periodically for updates to the URD version.");
					return;
				}
				// If here, audio is available for Urdu
				String[] bkURLNames = new String[]{"Genesis","Exodus","Leviticus","Numbers","Deuteronomy","Joshua","Judges","Ruth","I_Samuel","II_Samuel","I_Kings","II_Kings","I_Chronicles","II_Chronicles","Ezra","Nehemiah","Esther","Job","Psalms","Proverbs","Ecclesiastes","Song_of_Solomon","Isaiah","Jeremiah","Lamentations","Ezekiel","Daniel","Hosea","Joel","Amos","Obadiah","Jonah","Micah","Nahum","Habakkuk","Zephaniah","Haggai","Zechariah","Malachi","Mathew","Mark","Luke","John","Acts","Romans","I_Corinthians","II_Corinthians","Galatians","Ephesians","Philippians","Colossians","I_Thessalonians","II_Thessalonians","I_Timothy","II_Timothy","Titus","Philemon","Hebrews","James","I_Peter","II_Peter","I_John","II_John","III_John","Jude","Revelation"};
				// This source takes the chapter number without padding, e.g. Genesis1.mp3.
				downloadURL = "https://www.gbcpakistan.org/mp3/urdu_bible/"+bkURLNames[bk-1]+ch+".mp3";
				shortDownloadURL = "https://www.gbcpakistan.org/mp3/urdu_bible/"+bkURLNames[bk-1]+"~.mp3";
			} else {
				// Only books above 39 have this audio; they are renumbered from 1 by subtracting
				// 39.
				if (bk<=39) {
					BART.alert("Play Audio", "Audio is not available for the Urdu Old Testament");
					return;
				}
				String[] bkURLNames = new String[]{"Genesis","Exodus","Leviticus","Numbers","Deuteronomy","Joshua","Judges","Ruth","1Samuel","2Samuel","1Kings","2Kings","1Chronicles","2Chronicles","Ezra","Nehemiah","Esther","Job","Psalms","Proverbs","Ecclesiastes","Song_of_Songs","Isaiah","Jeremiah","Lamentations","Ezekiel","Daniel","Hosea","Joel","Amos","Obadiah","Jonah","Micah","Nahum","Habakkuk","Zephaniah","Haggai","Zechariah","Malachi","Matthew","Mark","Luke","John","Acts","Romans","1Corinthians","2Corinthians","Galatians","Ephesians","Philippians","Colossians","1Thess","2Thess","1Timothy","2Timothy","Titus","Philemon","Hebrews","James","1Peter","2Peter","1John","2John","3John","Jude","Revelation"};
				int b = bk-39;
				String bkNbr = (b<10?"0":"")+b;
				// The twelve underscores are cut by the name's length so name and padding together
				// fill 12 characters: Mark gets 8 underscores, 1Corinthians none.
				downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://cloud.faithcomesbyhearing.com/mp3audiobibles2/URDPAKN2DA/B"+bkNbr+"___"+chNbr+"_"+bkURLNames[bk-1]+"____________".substring(bkURLNames[bk-1].length())+"URDPAKN2DA.mp3";
				shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://cloud.faithcomesbyhearing.com/mp3audiobibles2/URDPAKN2DA/B"+bkNbr+"___~_"+bkURLNames[bk-1]+"____________".substring(bkURLNames[bk-1].length())+"URDPAKN2DA.mp3";
			}

			// end of URD section ...
		} else if ("MSN".equals(sToVersion)) {
			String[] bkOrder = new String[]{"Genesis","Exodus","Leviticus","Numbers","Deuteronomy","Joshua","Judges","Ruth","1Samuel","2Samuel","1Kings","2Kings","1Chronicles","2Chronicles","Ezra","Nehemiah","Esther","Job","Psalms","Proverbs","Ecclesiastes","Song_of_Songs","Isaiah","Jeremiah","Lamentations","Ezekiel","Daniel","Hosea","Joel","Amos","Obadiah" ,"Jonah","Micah","Nahum","Habakkuk","Zephaniah","Haggai","Zechariah","Malachi","Matthew","Mark","Luke","John","Acts","Romans","1Corinthians" ,"2Corinthians","Galatians","Ephesians","Philippians","Colossians","1Thess","2Thess","1Timothy","2Timothy","Titus","Philemon","Hebrews","James","1Peter","2Peter","1John","2John" ,"3John","Jude","Revelation"};
			// Only New Testament audio is available
			if (bk > 39) {
				int b = bk - 39;	// new testament book numbers
				String bkNbr = (b<10?"0":"")+b;
				downloadURL = "http"+(Build.VERSION.SDK_INT>21?"s":"")+"://cloud.faithcomesbyhearing.com/mp3audiobibles2/SNDPAKN2DA/B"+bkNbr+"___"+chNbr+"_"+bkOrder[bk-1]+"____________".substring(bkOrder[bk-1].length())+"SNDPAKN2DA.mp3";
				shortDownloadURL = "http"+(Build.VERSION.SDK_INT>21?"s":"")+"://cloud.faithcomesbyhearing.com/mp3audiobibles2/SNDPAKN2DA/B"+bkNbr+"___~_"+bkOrder[bk-1]+"____________".substring(bkOrder[bk-1].length())+"SNDPAKN2DA.mp3";
			} else {
				// Both URLs empty means no dialog is shown and nothing happens for books up to 39.
				downloadURL = shortDownloadURL = "";
			}
		} else if ("HIN".equals(sToVersion) || "HIT".equals(sToVersion)) {
			// Book 40 uses its short name instead of the long one, and books from 40 up use an
			// audio_lists folder instead of audio_files.
			String bkLower = bk!=40?BARTData.longBookNameNor[bk-1].toLowerCase():BARTData.bookNor[bk-1].toLowerCase();
			downloadURL = "http"+(Build.VERSION.SDK_INT>21?"s":"")+"://www.wordpocket.com/audio_"+(bk<40?"files":"lists")+"/in/"+numBkName+"_"+bkLower+"/Bible_in_"+(numBkName+"_"+bkLower+"_"+chNbr+".mp3");
			shortDownloadURL = "http"+(Build.VERSION.SDK_INT>21?"s":"")+"://www.wordpocket.com/audio_"+(bk<40?"files":"lists")+"/in/"+numBkName+"_"+bkLower+"/Bible_in_"+(numBkName+"_"+bkLower+"_~.mp3");

		} else {
			// Default: folder is the long book name without spaces
			String bkFolder = getLongBook(bkName).replaceAll(" ", "");

			// A version-specific base URL, when set, replaces the default server path.
			if (!"".equals(version.soundFilesURL)) {
				downloadURL = version.soundFilesURL + bkFolder + "/" + bkName + chNbr2 + ".mp3";
				shortDownloadURL = version.soundFilesURL + bkFolder+ "/" + bkName + "~.mp3";	// ~ will indicate to do entire book

			} else {
				downloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/" + version.version + "/" + bkFolder + "/" + bkName+chNbr2 + ".mp3";
				shortDownloadURL = "http" + (Build.VERSION.SDK_INT>21?"s":"") + "://audio.example/BART/SoundFiles/" + version.version + "/" + bkFolder+ "/" + bkName + "~.mp3";
			}
		}
		// YES downloads this chapter, the neutral button downloads the whole book through the ~
		// URL, and NO only reports the missing file.
		if (!"".equals(downloadURL)) {
			ad.setTitle("Audio file " + f.getName() + " was not found.");
			ad.setMessage("Would you like to download the audio file?");
			// Copies into final locals so the anonymous listeners can use them.
			final String finalBkName = bkName, finalDownloadURL = downloadURL;
			final short finalCh = ch, finalBk = bk;
			ad.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    String ver = BART.getAudioVersion(version.version);
					DownloadFile df = new DownloadFile();
					df.versionName = version.version;
					df.versionRoot = version.versionRoot;
					df.bBook = version.bBook;
					df.bNewVerseFormat = version.bNewVerseFormat;
					df.version = version;
					df.altUrduAudioDontDownload = version.altUrduAudioDontDownload;
					df.bookToChap = version.bookToChap;
					df.chapToVerse = version.chapToVerse;
					// Arguments: the URL, the save path with a three-digit chapter, a label of
					// audio version, book (left out for book versions) and chapter, and the type
					// mp3.
					df.execute(new String[] { finalDownloadURL, ver + "Sound/" + finalBkName + (("" + (finalCh+1000)).substring(1)+".mp3"), ver + (version.bBook?"":(" " + finalBkName)) + " " + finalCh, "mp3"});
					df.verseToStartPlaying = curVs;
					dialog.dismiss();
				}
			});

			ad.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                BART.msg("MP3 file " + f.getName() + " not found");
		            }
		        });
			
			final String finalShortDownloadURL = shortDownloadURL;
			ad.setNeutralButton("Book of " + bkName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    String ver = BART.getAudioVersion(version.version);
					DownloadFile df = new DownloadFile();
					df.versionName = version.version;
					df.versionRoot = version.versionRoot;
					df.bBook = version.bBook;
					df.bNewVerseFormat = version.bNewVerseFormat;
					df.version = version;
					df.altUrduAudioDontDownload = version.altUrduAudioDontDownload;
					df.bookToChap = version.bookToChap;
					df.chapToVerse = version.chapToVerse;

					// Book download passes the ~ URL, the folder plus book name prefix, a label
					// without a chapter, and the type mp3Chap followed by the book number.
					df.execute(new String[] { finalShortDownloadURL, ver + "Sound/" + finalBkName, ver + (version.bBook?"":(" " + finalBkName)), "mp3Chap " + finalBk});
					df.verseToStartPlaying = curVs;
					dialog.dismiss();
				}
			});

			// Buttons exist only after show, so the layout of the button row (weights 3, 2 and 3)
			// is set afterwards.
			AlertDialog dlg = ad.create();
			dlg.show();
			LinearLayout ll = (LinearLayout)dlg.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.gravity = Gravity.RIGHT;
			ll.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 3;
			params.gravity = Gravity.RIGHT;
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(params);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 2;
			params.gravity = Gravity.RIGHT;
			dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setLayoutParams(params);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 3;
			params.gravity = Gravity.RIGHT;
			dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setLayoutParams(params);
		}
	}	// end downloadMP3 (multi-verse audio file)

	/**
	 * Linear search of the 66 short book names; an unknown name returns an empty string, which
	 * yields an empty folder name in the download URLs.
	 */
	public static String getLongBook(String bkName) {
		for (int i = 0; i < 66; i++) {
			if (bkName.equals(BARTData.bookNor[i]))
				return BARTData.longBookNameNor[i]; 
		}
		return "";
	}
	
    /**
     * Full stop from the user's side: releases the player or timer, resets the play button, and
     * clears the highlight in both windows.
     */
    static public void stopVerse() {
    	BART.debug("Stopping verse");
    	BART.mainView.setKeepScreenOn(false);
    	if (myMediaPlayer != null )
    		stop();
    	else{
    		BART.msg("myMediaPlayer is null");
    		cancelTimer();
        }
        BART.playerBar.setPlayerBtnToPlay();
		BART.mainView.highlightedWord = -1;
		BART.mainView.reDraw();
		if (BART.bSplitLayout) {
			BART.mainViewLower.highlightedWord = -1;
			BART.mainViewLower.reDraw();
		}
    	BART.debug("Stopped verse");
	}

    /**
     * Cancels the timer first so its task cannot fire while the player is being torn down; the
     * field is cleared before release so code reading myMediaPlayer never gets the released
     * instance.
     */
    public static void stop() {
    	cancelTimer();
		if (myMediaPlayer != null) {
			myMediaPlayer.stop();
			MediaPlayer toStop = myMediaPlayer;
			myMediaPlayer = null;
			toStop.release();
    	}
    }

	/**
	 * purge drops the cancelled tasks; setting null marks that no segment is scheduled, which
	 * playNext checks.
	 */
	public static void cancelTimer() {
		if (timer == null) return;
		timer.cancel();
		timer.purge();
		timer = null;
	}

	/**
	 * Absolute verse number in the standard versification: the book's first chapter index plus ch
	 * - 1 picks the chapter's first verse, then vs - 1 is added. It is the record number in
	 * versePosnFile, four bytes per verse.
	 */
	public static int getAbsVerse(Version v, int vsNbr) {
		Verse vs = v.getVerseFromCache(vsNbr);
		return BARTData.absChapToVerse[BARTData.absBookToChap[BARTData.getAbsBookNameInx(v.book[vs.bk-1])] + vs.ch - 1] + vs.vs - 1;
	}

	/**
	 * Book-per-file versions use their own verse index; for others the same table lookup is used,
	 * and any exception is reported and yields 0.
	 */
	public static int getAbsVerse(Version v, int bk, int ch, int vs) {
		int result = 0;
		try {
			if (v.bBook)
				// bk is not needed because the whole book is in one version file
				return v.getVerseFromRef(v.version, ch, vs);
			else
				result = BARTData.absChapToVerse[BARTData.absBookToChap[BARTData.getAbsBookNameInx(v.book[bk-1])] + ch - 1] + vs - 1;
			return result;
		} catch (Exception e) {
			BART.debug("Failure to getAbsVerse(" + bk + ", " + ch + ", " + vs + ") " + e.getMessage());
			BART.msg("Failure to getAbsVerse(" + bk + ", " + ch + ", " + vs + ") " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Carries out one player-bar command given by its label text; every exception is logged and
	 * otherwise ignored.
	 */
	public static void doPlayer(String txt) {
		try {
			// First use picks the main window's version, or the lower one when the main version
			// has no audio.
			if (version==null){
				playingVerse = -1;
				version = BART.mainView.version;
            	if (BART.bSplitLayout && !version.bVersionHasAudio)
            		version = BART.mainViewLower.version;
			}
			// Versions without audio ignore every command.
			if (!version.bVersionHasAudio) return;
			if (playingVerse < 0)	// none already selected / set up
				playingVerse = version.getVerseFromRef();
			// Play and Stop act the same way: they stop playback if it is running, otherwise they
			// start from the top of the last touched window.
			if (txt.equals("Play")) {
				if (myMediaPlayer != null && myMediaPlayer.isPlaying())
					 stopVerse();
				else {
					playingVerse = -1;
					Version vPlay = (BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView).version;
					if (vPlay.bVersionHasAudio)
						version = vPlay;
					// playingVerse is -1 here, so playVerse starts at the verse at the top of the
					// view.
					startPlayingVerse(version, playingVerse, 0);	// sets position memory and version memory and control, and plays first verse
				}
			} else if (txt.startsWith("Stop")) {
				if (myMediaPlayer != null && myMediaPlayer.isPlaying())
					 stopVerse();
				else {
					playingVerse = -1;
					Version vPlay = (BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView).version;
					if (vPlay.bVersionHasAudio)
						version = vPlay;
					startPlayingVerse(version, playingVerse, 0);	// sets position memory and version memory and control, and plays first verse
				}
			} else if (txt.startsWith("Set Timing")) {
				// Recording works only while audio plays and position setting is on; with phrase
				// timing it only shows the current position.
				if (myMediaPlayer != null && myMediaPlayer.isPlaying() && BART.bSettingPositions) {
					if (version.bPhraseTiming) {
						BART.msg(("Timing " + (myMediaPlayer.getCurrentPosition())));
					} else {	// verse timing
						int newNowPlaying = myMediaPlayer.getCurrentPosition();
						// The tap time is moved 250 ms earlier unless it is under 250, so a tap at
						// 12400 stores 12150.
						if (newNowPlaying >= 250)
							newNowPlaying -= 250;
						// Each tap marks the start of the next verse; a member of a combined verse
						// (range > 0) is skipped to the following index.
						playingVerse++;	// set up the next verse
						playingVerseRef = version.getRefFromVerse(playingVerse);
						Verse v = version.getVerseFromCache(playingVerse);
						if (v.range > 0)
							v = version.getVerseFromCache(++playingVerse);
						// Verse 1 starts each chapter file, so its start is not stored.
						if (v.vs != 1) {	// don't record timings for the first verse of a chapter
							v.mp3Posn = newNowPlaying;
							version.mainView.reDraw();
							try {
								// writeInt writes four bytes, so the record offset is the absolute
								// verse times 4.
								version.versePosnFile.seek(getAbsVerse(version, playingVerse) * 4);
								version.versePosnFile.writeInt(newNowPlaying);
							} catch (IOException e) {
								BART.msg("Failure to write position " + e.getMessage());
							}
							version.mainView.highlightedWord = v.firstWd;
							// Update the in-verse highlighting
							float[] matrix = new float[12];
							version.mainView.translate.getValues(matrix);
							int posnTop = version.mainView.getPosnOfVerse(playingVerse) + (bSkipHeadingsInHighlight? version.getWordFromCache(v.firstWd, playingVerse).y : 0);
							int posnBottom = version.mainView.getPosnOfVerse(playingVerse + 1);
							// Scrolls when the verse's bottom passes the view's height less the
							// navigation bar, the player bar and the margin.
							if (BART.bSyncVerse && (posnBottom > -matrix[Matrix.MTRANS_Y] + version.mainView.getHeight() - BART.navigationBar.getHeight() - BART.playerBar.getHeight() - version.mainView.marginTopBottom) ) {
								int diff = -posnTop - (int)matrix[Matrix.MTRANS_Y];
								version.mainView.onAnimateMove(0, diff, scrollSpeed);
							} else
								version.mainView.reDraw();
						}
					}
				}
			} else if (txt.startsWith("Prev Section") || txt.startsWith("Prev Phrase") || txt.startsWith("Next Phrase") || txt.startsWith("Next Section")) {
				// While playing, the player is stopped in place; in alternation, the position
				// moves back to the same reference in the starting window.
				if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
					BART.debug("Stopping verse");
					if (myMediaPlayer != null )
						stop();
					else{
						BART.msg("myMediaPlayer is null");
						cancelTimer();
					}
					version.mainView.highlightedWord = -1;
					BART.playerBar.setPlayerBtnToPlay();
					version.mainView.reDraw();
					BART.debug("Stopped verse");
					if (bBothWindowsHaveAudio && startingVersion!=version) {
						Verse vs = version.getVerseFromCache(playingVerse);
						playingVersion = (startingVersion==BART.mainView.version)?1:2;	// Switch players
						version = startingVersion;			// Switch back to original window
						playingVerse = version.getVerseFromRef(version.book[vs.bk-1], vs.ch, vs.vs);
					}
				} else {
					// Not playing: navigation starts from the verse at the top of the last touched
					// window, offset by extraOfst.
					Version vPlay = (BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView).version;
					if (vPlay.bVersionHasAudio)
						version = vPlay;
					float[] matrix = new float[12];
					version.mainView.translate.getValues(matrix);
					playingVerse = version.mainView.getVsAtPosn(-(int)matrix[Matrix.MTRANS_Y] + version.mainView.extraOfst);	// verse at top of view
				}
				// In verse timing Next and Prev Phrase step one verse, wrapping at either end of
				// the version.
				if (txt.startsWith("Next Phrase")) {
					playingVerse++;
					if (playingVerse >= version.nbrVerses)
						playingVerse = 0;
					playingVerseRef = version.getRefFromVerse(playingVerse);
				} else if (txt.startsWith("Prev Phrase")) {
					playingVerse--;
					if (playingVerse < 0)
						playingVerse = version.nbrVerses-1;
					playingVerseRef = version.getRefFromVerse(playingVerse);
				} else if (txt.startsWith("Next Section")) {
					// With phrase timing, Next Section plays the next phrase and does nothing at
					// the chapter's last one.
					if (version.bPhraseTiming) {
						if (phraseInx >= timing.size() -1 )
							return;
						playVerse(version, firstVerseInChap + timing.get(++phraseInx).verse - 1, -1);
						return;
					}
					// Searches forward, wrapping past the last verse, for a chapter start or a
					// verse whose first word carries a heading; it stops with a message when it
					// comes back to where it began.
					int playFrom = playingVerse++;
					while (true) {
						if (playingVerse >= version.nbrVerses) {
							playingVerse = 0;
						}
						Verse v = version.getVerseFromCache(playingVerse);
						if (v.vs == 1)
							break;		// start of a chapter
						// Headings are known only after the verse is laid out, so its word
						// positions are built first.
						version.mainView.getVerseWordPosns(playingVerse, 0);
						Word w = version.getWordFromCache(v.firstWd, playingVerse);
						if (w.hdrWords!=null && w.hdrWords.length>0 && w.hasHeading())
							break;
						if (++playingVerse == playFrom) {
							BART.msg("Couldn't find next section");
							break;
						}
					}
				    playingVerseRef = version.getRefFromVerse(playingVerse);
				} else if (txt.startsWith("Prev Section")) {
					if (version.bPhraseTiming) {
						if (phraseInx<=0)
							return;
						phraseInx--;
						stopVerse();
						playVerse(version, firstVerseInChap + timing.get(phraseInx).verse - 1, -1);
						return;
					}
					// Same search as Next Section, going backward and wrapping to the last verse.
					int playFrom = playingVerse--;
					while (true) {
						if (playingVerse < 0 )
							playingVerse = version.nbrVerses-1;

						Verse v = version.getVerseFromCache(playingVerse);
						if (v.vs == 1)	// start of a chapter
							break;
						version.mainView.getVerseWordPosns(playingVerse, 0);
						Word w = version.getWordFromCache(v.firstWd, playingVerse);
						if (w.hdrWords!=null && w.hdrWords.length>0 && w.hasHeading())
							break;
						if (--playingVerse == playFrom) {
							BART.msg("Couldn't find previous section");
							break;
						}
					}
				    playingVerseRef = version.getRefFromVerse(playingVerse);
				}
				// Each navigation command ends by playing playingVerse from word 0, which reloads
				// the chapter's phrase timings.
				playVerse(version, playingVerse, 0);
			} else if (txt.startsWith("Back ") || txt.startsWith("Forw ")) {
				// With phrase timing, Back and Forw move one phrase and return at either end of
				// the list, so nothing is played twice.
				if (version.bPhraseTiming) {
					// move to the previous or next phrase
					if (txt.startsWith("Forw ")) {
						if (phraseInx<timing.size()-1)
							phraseInx++;
						else
							return;			// avoid playing twice!
					} else {
						if (phraseInx>0)
							phraseInx--;
						else
							return;
					}
					stopVerse();
					playVerse(version, firstVerseInChap + timing.get(phraseInx).verse - 1, -1);
					return;
				}
				// With verse timing, Back and Forw nudge the stored start of playingVerse, or of
				// the top verse when nothing plays, and write it back to its record.
				if (myMediaPlayer != null && myMediaPlayer.isPlaying())
					;
				else {
					Version vPlay = (BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower : BART.mainView).version;
					if (vPlay.bVersionHasAudio)
						version = vPlay;
					float[] matrix = new float[12];
					version.mainView.translate.getValues(matrix);
					playingVerse = version.mainView.getVsAtPosn(-(int)matrix[Matrix.MTRANS_Y] + version.mainView.extraOfst);	// verse at top of view
				}
            	if (playingVerse >= 0 ) {
            		Verse v = version.getVerseFromCache(playingVerse);
					if (txt.startsWith("Back 250ms")) {
						v.mp3Posn -= 250;
					} else if (txt.startsWith("Forw 250ms")) {
						v.mp3Posn += 250;
					} else if (txt.startsWith("Back 50ms")) {
						v.mp3Posn -= 50;
					} else if (txt.startsWith("Forw 50ms")) {
						v.mp3Posn += 50;
					}
					try {
						version.versePosnFile.seek(getAbsVerse(version, playingVerse) * 4);
						version.versePosnFile.writeInt(v.mp3Posn);
					} catch (IOException e) {
						BART.msg("Failure to write position " + e.getMessage());
					}
            	}
			} else if (txt.startsWith("Clear")) {
				if (!version.bPhraseTiming) {
					clearVerse(version, playingVerse);
				}
			} else if (txt.startsWith("Upload")) {
				// Sends the version's verse position file with the timing type.
				new UploadFile().execute(new String[]{version.versionRoot.getAbsolutePath() + "/" + version.version+".versePosn.bin", "timing"});
			}
		} catch (Exception e) { Log.e("BART Player doPlayer", "Exception: "+ e); }
	}

	/**
	 * Zeroes one verse's start in the cache and in its record of versePosnFile; playVerse treats 0
	 * as no timing.
	 */
	static void clearVerse(Version version, int vs) {
		Verse v = version.getVerseFromCache(vs);
		v.mp3Posn = 0;
		version.mainView.reDraw();
		// write just this one position in the file
		try {
			version.versePosnFile.seek(getAbsVerse(version, vs) * 4);
			version.versePosnFile.writeInt(v.mp3Posn);
		} catch (IOException e) {
			BART.msg("Failure to write position " + e.getMessage());
		}
	}

	/**
	 * Searches in order the app folder on primary storage, the app's Android/data folder, each
	 * secondary storage root, and the shared folder; returns null when none has the path.
	 */
	public static File findAudioFolder(String fileNameToSearch) {
		File root1;

		// Get primary "external" storage card.
		Environment.getExternalStorageState();
		BART.debug(BART.class.getName(),  "Searching Primary Storage "  + System.getenv("EXTERNAL_STORAGE") + " for " + fileNameToSearch, Level.INFO);
		root1 = new File(System.getenv("EXTERNAL_STORAGE"), BART.BARTActivity.rootFolderName + "/" + fileNameToSearch);
		if (root1.exists()) {
			return root1;
		} else {
			// See if the app's own Android/data folder has it.
			root1 = new File(System.getenv("EXTERNAL_STORAGE"),
					"Android/data/" + BART.BARTActivity.getPackageName() + "/" + fileNameToSearch);
			if (root1.exists()) {
				return root1;
			}
		}

		// Not found on primary storage, so try secondary storage.
		for (String sLim : BART.secStgeAryList) {
			BART.debug(BART.class.getName(), "Searching Secondary Storage " + sLim + " for " + fileNameToSearch, Level.INFO);
			root1 = new File(sLim, fileNameToSearch);
			if (root1.exists()) {
				return root1;
			}
		}
		root1 = new File(System.getenv("EXTERNAL_STORAGE"), "windows/BstSharedFolder/" + BART.BARTActivity.rootFolderName + "/" + fileNameToSearch);
		if (root1.exists()) {
			return root1;
		}
		return null;
	}	// end findAudioFolder

	/**
	 * Same search order as findAudioFolder, returning the first file that exists or null.
	 */
	public static File findAudioFile(String fileNameToSearch) {
		File root1;

		// Get primary "external" storage card.
		Environment.getExternalStorageState();
		BART.debug(BART.class.getName(),  "Searching Primary Storage "  + System.getenv("EXTERNAL_STORAGE") + " for " + fileNameToSearch, Level.INFO);
		root1 = new File(System.getenv("EXTERNAL_STORAGE"), BART.BARTActivity.rootFolderName + "/" + fileNameToSearch);
		if (root1.exists()) {
			return root1;
		} else {
			// See if the app's own Android/data folder has it.
			root1 = new File(System.getenv("EXTERNAL_STORAGE"),
					"Android/data/" + BART.BARTActivity.getPackageName() + "/" + fileNameToSearch);
			if (root1.exists()) {
				return root1;
			}
		}

		// Not found on primary storage, so try secondary storage.
		for (String sLim : BART.secStgeAryList) {
			BART.debug(BART.class.getName(), "Searching Secondary Storage " + sLim + " for " + fileNameToSearch, Level.INFO);
			root1 = new File(sLim, fileNameToSearch);
			if (root1.exists()) {
				return root1;
			}
		}
		root1 = new File(System.getenv("EXTERNAL_STORAGE"), "windows/BstSharedFolder/" + BART.BARTActivity.rootFolderName + "/" + fileNameToSearch);
		if (root1.exists()) {
			return root1;
		}
		return null;
	}	// end findAudioFile
	
	/**
	 * Reads one chapter's phrases. The file starts with the first chapter number and the index
	 * position; the index holds one int per chapter giving the offset of its records, and a
	 * chapter's records run up to the next entry. For firstChap 1, indexPos 5000 and ch 3, the
	 * ints at 5008 and 5012 are read.
	 */
	static void getChapterTimings(RandomAccessFile f, int ch) {
		try {
			timing = new ArrayList<phraseTiming>();
			// A file of 8 bytes or less holds only a header; timing is already reset, so the list
			// stays empty.
			if (f.length() <= 8) {
				BART.msg("Error in phrase timing file");
				return;
			}
			// Header: first chapter number, then position of the chapter index
			f.seek(0);
			int firstChap = f.readInt();
			int indexPos = f.readInt();
			long tSize = f.length();
			int tryseek = indexPos + (ch - firstChap) * 4;
			if (tSize < tryseek) {
				BART.msg("No timing data for chapter " + ch);
				return;
			}
			f.seek(tryseek);
			int chapStart, chapEnd;
			chapStart = f.readInt();
			chapEnd = f.readInt();
			// chapEnd points to the start of the next chapter, or to the start of the index
			f.seek(chapStart);
			// Each record is 14 bytes: start and end ints, then verse, first word and last word as
			// shorts.
			while (f.getFilePointer() < chapEnd) {
				int start = f.readInt();
				int end = f.readInt();
				int verse = f.readShort();
				int firstWord = ((int)f.readShort());
				int lastWord = ((int)f.readShort());
				timing.add(new phraseTiming(verse, firstWord, lastWord, start, end));
				BART.debug("Start " + start + " end " + end + " first word " + firstWord + " last word " + lastWord);
			}
		} catch ( IOException e) {
			BART.debug(Player.class.getName(), "Error: IOException " + e.getMessage(), Level.SEVERE);
		}
	}

	/**
	 * Converts a text timing file into the binary layout read by getChapterTimings. Lines are "\c
	 * N" chapter markers or records of five numbers (start end verse firstWord lastWord) or three
	 * numbers (start end verse), with text after # ignored.
	 */
	static void convertPositionFile(Version myVersion, File fromFile, File toFile) {
		ArrayList<Integer> verseStarts = new ArrayList<Integer>();
		ArrayList<Integer> whichChaps = new ArrayList<Integer>();
		BufferedReader in = null;
		RandomAccessFile f = null;
		try {
			in = new BufferedReader (new InputStreamReader(new FileInputStream(fromFile), "UTF8"));
			f = BART.openRandom(myVersion.versionRoot, toFile.getName(), "rw");
			if (f == null) {
				f = BART.openRandom(BART.root, toFile.getName(), "rw");
				if (f == null)
					return;
			}
			Pattern strt3 = Pattern.compile("^([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s*$");
			Pattern str3 = Pattern.compile("^([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s*$");
			int timing3Records = 0;
			String X;
			int verse = 0;
			String line = in.readLine();
			while (line != null) {
				timing3Records++;
				if (line.contains("#")) {	// remove any comments
					X = line.substring(0, line.indexOf("#"));
				} else X = line;
				if (X.startsWith("\\c ")) {		// chapter marker
					int ch = Integer.parseInt(X.substring(3).trim());
					// The header is written at the first chapter marker, while the file pointer is
					// still 0; the index position is filled in at the end.
					if (f.getFilePointer() == 0) {
						f.writeInt(ch);		// first chapter
						f.writeInt(0);		// placeholder for index position
					}
					whichChaps.add(ch);
					// The file position where this chapter's records will begin.
					verseStarts.add((int)f.getFilePointer());
				} else {
					Matcher n = strt3.matcher(X);
					if (n.find()) {
						// start end verse first-word last-word
						int start = Integer.parseInt(n.group(1));
						int end = Integer.parseInt(n.group(2));
						verse = Integer.parseInt(n.group(3));
						int firstWord = Integer.parseInt(n.group(4));
						int lastWord = Integer.parseInt(n.group(5));
						BART.debug("Start " + start + " end " + end + " firstWord " + firstWord + " lastWord " + lastWord);
						f.writeInt(start);
						f.writeInt(end);
						f.writeShort(verse);
						f.writeShort(firstWord);
						f.writeShort(lastWord);
					} else {
						n = str3.matcher(X);
						if (n.find()) {
							// start end verse
							int start = Integer.parseInt(n.group(1));
							int end = Integer.parseInt(n.group(2));
							verse = Integer.parseInt(n.group(3));
							BART.debug("Start " + start + " end " + end + " firstWord " + 0 + " lastWord " + -1);
							f.writeInt(start);
							f.writeInt(end);
							f.writeShort(verse);
							// Three-number lines get word 0 and -1, so the phrase matches any word
							// of its verse.
							f.writeShort(0);
							f.writeShort(-1);
						} else
							System.err.println("Cannot parse line '" + X + "'");
					}
				}
				line = in.readLine();
			}

			// Write the index position into the header
			int chapSize = (int)f.getFilePointer();
			f.seek(4);
			f.writeInt(chapSize);
			f.seek(chapSize);
			// Chapters without a marker get the next chapter's start, so their range is empty.
			// With markers for chapters 1 and 3, the index holds s1, s3, s3 and then the records'
			// end, and chapter 2 reads s3 to s3.
			int lastChap = whichChaps.get(0);
			for (int ix2 = 0; ix2 < whichChaps.size(); ix2++) {
				BART.debug("Chapter " + whichChaps.get(ix2) + " start " + verseStarts.get(ix2));
				while (lastChap < whichChaps.get(ix2)) {		// Fill in chapters for which there are no verses
					f.writeInt(verseStarts.get(ix2));		// chapter with no verses matches the next one's index position
					lastChap++;
				}
				f.writeInt(verseStarts.get(ix2));
				lastChap++;
			}
			// Closing entry, so the last chapter's range ends where the index starts.
			f.writeInt(chapSize);	// end of the last chapter
			f.close();
			in.close();
			BART.msg("Read " + timing3Records + " positions");
			BART.msg("Wrote new phrase timings file...");
		} catch (IOException e) {
			BART.debug(Player.class.getName() + " convertPositionFile", "Error: IOException converting phrasePosn file " + e, Level.SEVERE);
			BART.msg("Error: IOException converting phrasePosn file " + e);
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (f != null) f.close(); } catch (IOException e) { }
		}
	}	// end convertPositionFile

	/**
	 * Fires at the end of the segment scheduled by playVerse and goes on from the UI thread: it
	 * stops after one segment when bPlayOne is set, otherwise it plays the next phrase or verse.
	 * While two windows alternate, each verse is played in the starting window and then in the
	 * other one.
	 */
	static class CustomTimerTask extends TimerTask {
		/**
		 * The Timer thread hands over to the UI thread because playNext touches views and the
		 * MediaPlayer.
		 */
		@Override
		public void run() {
			BART.BARTActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playNext();
				}
			});
		}

		private void playNext() {
			// Playback was stopped or restarted after this task fired.
			if (updateDisplay != this || timer == null)
				return;
			if (BART.bPlayOne) {
				stopVerse();
				return;
			}
			// A segment that ran to the end of the file ends the chapter, so only a verse in a
			// later chapter can follow it.
			boolean bEndOfFile = myMediaPlayer != null && playUntil >= myMediaPlayer.getDuration();
			Version nextVersion = version;
			int next;
			// With phrase timing the chapter's phrases play in order; after the last one,
			// nextVerse skips the rest of the chapter.
			if (version.bPhraseTiming) {
				if (phraseInx >= 0 && phraseInx < timing.size() - 1) {
					stop();
					playVerse(version, firstVerseInChap + timing.get(++phraseInx).verse - 1, -1);
					return;
				}
				// Past the chapter's last phrase
				next = nextVerse(version, firstVerseInChap, true);
			} else if (bBothWindowsHaveAudio && version == startingVersion) {
				// The same reference in the other window
				Verse vs = version.getVerseFromCache(playingVerse);
				Version vOther = (version == BART.mainView.version ? BART.mainViewLower : BART.mainView).version;
				next = vOther.getVerseFromRef(version.book[vs.bk-1], vs.ch, vs.vs);
				// When the other window has no such reference, playback continues in the same
				// window.
				if (next >= 0)
					nextVersion = vOther;
				else
					next = nextVerse(version, playingVerse, bEndOfFile);
			} else if (bBothWindowsHaveAudio) {
				// Back to the starting window, at the verse after this reference
				Verse vs = version.getVerseFromCache(playingVerse);
				nextVersion = startingVersion;
				next = startingVersion.getVerseFromRef(version.book[vs.bk-1], vs.ch, vs.vs);
				// The starting window continues at the verse after the reference just heard; a
				// missing reference stops playback below.
				if (next >= 0)
					next = nextVerse(startingVersion, next, false);
			} else
				next = nextVerse(version, playingVerse, bEndOfFile);

			if (next < 0) {
				stopVerse();
				return;
			}
			stop();	// release the old player
			// Records which window the next segment plays in before it starts.
			if (bBothWindowsHaveAudio)
				playingVersion = (nextVersion == BART.mainView.version) ? 1 : 2;
			playVerse(nextVersion, next, 0);
		}

		/**
		 * Index of the verse to play after verse vsNbr, skipping the members before a combined
		 * verse and introductions. With bNewChapterOnly the rest of vsNbr's chapter is skipped
		 * too. Returns -1 past the last verse, or when the next verse is in another chapter and
		 * bPlayNextChapterAutomatically is off.
		 */
		private static int nextVerse(Version v, int vsNbr, boolean bNewChapterOnly) {
			// Copied, since reading other verses may reuse the cached Verse object.
			Verse cur = v.getVerseFromCache(vsNbr);
			short bk = cur.bk, ch = cur.ch;
			for (int next = vsNbr + 1; next < v.nbrVerses; next++) {
				Verse nv = v.getVerseFromCache(next);
				boolean bSameChap = nv.bk == bk && nv.ch == ch;
				// Skips members before a combined verse, verse 0 and chapter 0 introductions, and,
				// when asked, the rest of the current chapter.
				if (nv.range > 0 || nv.vs == 0 || nv.ch == 0 || (bNewChapterOnly && bSameChap))
					continue;
				// Crossing into another chapter stops playback unless the next chapter should play
				// on its own.
				if (!bSameChap && !BART.bPlayNextChapterAutomatically)
					return -1;
				return next;
			}
			return -1;
		}
	}	// end CustomTimerTask

	
}	// end class Player
