package lksd.BART;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.io.File;
import java.util.logging.Level;

/*
 *   main view:
 *   coords   x
 *        +------->
 *        |
 *      y |
 *        |
 *        \/
 *   matrix:  0, [5]:left,top = (top negative)
 */

public class MainView extends View {
	public TextStyle textStyle;
	private long startTime;
	private long endTime;
	private float totalAnimDx;
	private float totalAnimDy;
	float endValue;
	private Matrix animateStart;
	private Interpolator animateInterpolator;
	public float percentExtraHeight;
	public int selectedWord;
	public InterDisplay interDisplay;
	public String ref;
	public String curBookStr;
	public int curChap;
	public int curVerse;
	public boolean changedFontSize;
	public int marginTopBottom; // top and bottom margin, in pixels
	public int totalLineHeight; // height of all lines of a verse, in pixels
	public boolean setVerse = true;
	public boolean rebuildingFiles;

	public Version version;

    public int[] bookHeight; // heights of each book
    public int[] verseHeight; // array of heights of each verse (just for that verse).
	public int totalHeight; // total height of all verses

	// transforms
	public Matrix translate;
	
	public int wordLineHeight;
	public int glossLineHeight;
	public int translitLineHeight;
	public int strongsLineHeight;
	public int parseLineHeight;
	public int wordRootLineHeight;
	
	
    // animate a shift of the view by (dx, dy) over duration milliseconds
    public void onAnimateMove(float dx, float dy, long duration) {
        // Snapshot of the transform before the move; every step restarts from this copy, so
        // rounding in one step never carries into the next.
        animateStart = new Matrix(translate);
        // set up for final target location
        float[] values = new float[12]; // getValues needs at least 9 entries
		translate.getValues(values);
        // Only the local array changes here; translate itself is untouched until the steps run.
        // endValue ends up as the target Y translation.
        endValue = values[Matrix.MTRANS_Y] += dy;
        if (animateInterpolator == null) {
			// accelerate into movement, and decelerate at end.
            animateInterpolator = new AccelerateDecelerateInterpolator();
        }
        startTime = System.currentTimeMillis();
        endTime = startTime + duration;
        totalAnimDx = dx;
        totalAnimDy = dy;
        percentExtraHeight = 0.0f;
        // kick it off.
        post(this::onAnimateStep);
    }
    // move a content step if not done, but if done, just do final position.
    // Each step starts again from the pre-animation transform and moves the
    // interpolated share of the total distance.
    private void onAnimateStep() {
        long curTime = System.currentTimeMillis();
        // Float division: a zero duration gives NaN or Infinity, which fails the test below, so
        // the move completes in a single step. Example: 100 ms into a 400 ms move gives 0.25,
        // which the interpolator turns into about 0.146 of the distance.
        float percentTime = (float) (curTime - startTime) / (endTime - startTime);
        float percentDistance = animateInterpolator.getInterpolation(percentTime);
        float curDx = totalAnimDx * percentDistance;
        float curDy = totalAnimDy * percentDistance;
if (BART.bDebugInfo)
		BART.debug(BART.class.getName() + " onAnimateStep", "version=" +
				version.version + " percentTime=" + percentTime +
				" percentDistance=" + percentDistance, Level.INFO);
        if (percentTime < 1.0f) {
            // Post back for another step.
            // Set transform content back to previous (pre-animation) state.
            // Then post onMove the additional amount.
            translate.set(animateStart);
            onMove(curDx, curDy);
            post(this::onAnimateStep);
        } else {
            // Animation is done, so set the scroll position back to final and do final render
            curDy = totalAnimDy;
            // reset transforms back to beginning state
            translate.set(animateStart);
            onMove(curDx, curDy);
        }
    }

	
	// shift the view and keep the scroll position within the text
	public void onMove(float dx, float dy) {
		// The move is applied before the height check, so it stays applied even when no clamping
		// can be done.
		translate.postTranslate (dx, dy);
		// If verse heights haven't been built, just flag a rebuild
		if (bookHeight == null || verseHeight == null) {
			rebuildingFiles = true;
			return;
		}
		float[] values = new float[12];
		translate.getValues(values);
		if (dy > 0) {
			// A downward jump of more than 2000 px keeps the raw translation but skips
			// re-anchoring, clamping and the redraw.
			if (dy > 2000) {
				if (BART.bDebugInfo)
					BART.debug(BART.class.getName() + " onMove", "***** Error: onMove dy > 2000",
							Level.SEVERE);
				return;
			}
			// keep the same offset into the verse at the top of the screen
			int vsTopOfScreen = -1;
			// Content moves up through a negative Y translation, so its negation is the content
			// position at the screen top.
			int top = -(int)values[Matrix.MTRANS_Y]; // screenTop
			int loopVs = getVsAtPosn(top);
			int heightLevel = 0;
	        vsTopOfScreen = loopVs;
	        // Offset of the screen top inside its verse; it is restored after the move so the same
	        // part of that verse stays at the top.
	        int vstop = top - getPosnOfVerse(loopVs);
			int vsBottomOfScreen = getVsAtPosn((int)(dy - values[Matrix.MTRANS_Y]));
			for (loopVs = vsBottomOfScreen; loopVs >= 0 && dy > 0;
				 dy -= (float)getVerseWordPosns(loopVs, heightLevel), loopVs--);
			values[Matrix.MTRANS_Y] = -getPosnOfVerse(vsTopOfScreen) - vstop;
			
			// set top to be top of top verse now
			if (values[Matrix.MTRANS_Y] > 0) {
				if (BART.bDebugInfo)
					BART.debug(BART.class.getName() + " onMove", "Move past beginning, resetting", Level.INFO);
				values[Matrix.MTRANS_Y] = 0;
			}
        }
		else if (values[Matrix.MTRANS_Y] < -totalHeight + getHeight() -
				10 - marginTopBottom * 2) {
			if (BART.bDebugInfo)
				BART.debug(BART.class.getName() + " onMove", "Move past end, resetting", Level.INFO);
			values[Matrix.MTRANS_Y] = -totalHeight + getHeight() - 10 - marginTopBottom * 2;
		}
		translate.setValues(values);
if (BART.bDebugInfo) BART.debug(BART.class.getName() + " onMove", "Calling redraw", Level.INFO);
		reDraw(); // go redraw
	}

	// change versions
	public void changeVersion(boolean previous) {
		// find version in version list
		int i = 0;
		// If the current version is not in the list, i ends at length, and either branch below
		// wraps it back into range.
		for (; i < BART.versionName.length && !BART.versionName[i].equals(version.version); i++);
		// previous == true steps forward through the list and wraps to 0; false steps backward and
		// wraps to the last entry.
		if (previous) {
			i = i >= BART.versionName.length - 1 ? 0 : i + 1;
		} else {
			i = i <= 0 ? BART.versionName.length - 1 : i - 1;
		}
		BART.debug(BART.class.getName() + " changeVersion", "version=" + version.version + " going to version=" +
				BART.versionName[i], Level.INFO);
		// Save before switching so the position is stored under the old version.
		BART.saveCurrentPosn();
		version.version = BART.versionName[i];
		version.setVersion();
		BART.navigationBar.setIcons(version.bBook);
        selectedWord = -1;

		BART.WriteOptions();
		TitleBar.titleRef.setText(ref);
		
	}

	public void downloadFont(String fontFileName) {
		if (fontFileName == null)
			return;
		// check in fontDownloadQueue. If not there, add it and start download.
		String font;
		// Strip "Android.ttf" (11 chars), or otherwise the last 4 chars. Example: "FooAndroid.ttf"
		// gives "Foo". A name shorter than the suffix throws.
		if (fontFileName.endsWith("Android.ttf"))
			font = fontFileName.substring(0, fontFileName.length() - 11);
		else
			font = fontFileName.substring(0, fontFileName.length() - 4);
		rebuildingFiles = true;
		boolean fontFound = false;
		for (int i = 0; i < BART.fontDownloadQueue.size(); i++)
			if (font.equals(BART.fontDownloadQueue.get(i))) {
				fontFound = true;
				break;
			}
		// Each font is queued once. A new download starts only when none is running; otherwise the
		// font just waits in the queue.
		if (!fontFound) {
			BART.debug(BART.class.getName() + " downloadFont", "Font " + font + " not in download queue. Adding...",
					Level.INFO);
			BART.fontDownloadQueue.add(font);
			if (!BART.downloadingFont) {
				BART.debug(BART.class.getName() + " downloadFont", "Downloading font " + font, Level.INFO);
				BART.downloadingFont = true;
				String url = BART.BARTActivity.appUrl + font + "Android.zip";
				DownloadFile unzipFileInSd;
				unzipFileInSd = new DownloadFile();
				unzipFileInSd.versionName = version.version;
				unzipFileInSd.versionRoot = version.versionRoot;
				unzipFileInSd.execute(url, font + "Android.zip", font + " font", "font");
			}
		} else
			BART.debug(BART.class.getName() + " downloadFont", "Font " + font + " is already in download queue",
					Level.INFO);
	}

	// return: true if the interface font was not found and a download was started,
	// false if no font loading was needed or the font was found
	public boolean loadInterfaceFont() {
		// Already loaded, or the version has no interface font: nothing to do.
		if (version.interfaceFont != null || "".equals(version.interfaceFontFileName))
			return false;

		// load the font into interfaceFont.
		boolean bFoundFont = false;
		// Every storage root is checked, and a later match replaces an earlier one.
		for (String secondaryStorage : BART.secStgeAryList) {
			try {
				File fontFile = new File(secondaryStorage, version.interfaceFontFileName);
				if (fontFile.exists()) {
					if (BART.bDebugInfo)
						BART.debug("Found " + version.interfaceFontFileName + " font");
					version.interfaceFont = fontFile;
					bFoundFont = true;
				}
			} catch (Exception e) {
				BART.msg("Exception loading interface font");
				BART.debug(BART.class.getName() + " loadInterfaceFont", "Exception: Loading font " +
						version.interfaceFontFileName + ". Accessing " + secondaryStorage + " : " + e, Level.WARNING);
			}
		}
		if (!bFoundFont) {
			BART.debug(BART.class.getName() + " loadInterfaceFont", "Can't load font " + version.interfaceFontFileName +
					". Trying download.", Level.WARNING);
			downloadFont(version.interfaceFontFileName);
			rebuildingFiles = true;
			return true;
		}
		return false;
	}

	void setVerseHeights() {
if (BART.bDebugInfo) BART.debug(BART.class.getName() + " setVerseHeights", "Resetting verse heights",
		Level.INFO);

		bookHeight = new int[version.nbrBooks + 1];
		// indexed by verse, value is its full height including gloss and parsing
		verseHeight = new int[version.nbrVerses + 1];
		wordLineHeight = textStyle.getLineHeight(0);
		// For this font with gloss shown, the word line gets 3/4 height in integer math, e.g. 30
		// becomes 22.
		if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && "NooriAndroid.ttf".equals(version
				.fontFileName)) {
			wordLineHeight = wordLineHeight * 3 / 4;
		}
		// A line counts only when the version supports it and its display flags are on; otherwise
		// it adds 0 height.
		glossLineHeight = version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss
				? textStyle.getLineHeight(2) : 0;
		translitLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayTranslit ? textStyle.getLineHeight(9) : 0;
		strongsLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayStrongs ? textStyle.getLineHeight(10) : 0;
		parseLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayParse ? textStyle.getLineHeight(11) :
                0;
		wordRootLineHeight = version.bFullParsing && interDisplay.bDisplayInterlinear
				&& interDisplay.bDisplayWordRoot ? textStyle.getLineHeight(12) : 0;
		totalLineHeight = wordLineHeight + glossLineHeight + translitLineHeight +
				strongsLineHeight + parseLineHeight + wordRootLineHeight;

		int bk = 0;
		totalHeight = 0;

		// every verse gets the same height
		for (int vs = 0; vs < version.nbrVerses; vs++) {
			verseHeight[vs] = totalLineHeight;

			// Get this verse's book
			while (vs >= version.chapToVerse[version.bookToChap[bk + 1]]) {
				bk++;
				if (bk >= version.bookToChap.length) {
					if (BART.bDebugInfo)
						BART.debug(BART.class.getName() + " setVerseHeights", "Calculating verse heights exceeded " +
								"number of books", Level.INFO);
					BART.alert(BART.appName, Strings.getString("serious_error", "1"));
					System.exit(1);
				}
			}

			// At this point, bk is correct book this verse is in
			bookHeight[bk] += totalLineHeight;
			totalHeight += totalLineHeight;
		}
		// Layout heights changed, so cached words and verses are dropped.
		version.flushWordCache();
		version.flushVerseCache();
		changedFontSize = false;
    }

    public String getCVNumber(int vsOrChapter, int maxVsToShow) {
        // A negative maxVsToShow shows a range. Example: vs 5, maxVsToShow -2 gives "3-5", or
        // "5-3" for right-to-left.
        return "" + (version.bRTL ? nbrToCorrectFormat(vsOrChapter, version) +  (maxVsToShow < 0 ?
                "-" + nbrToCorrectFormat(vsOrChapter + maxVsToShow, version): "") :
                (maxVsToShow < 0 ? nbrToCorrectFormat(vsOrChapter + maxVsToShow, version) + "-" : "") +
                        nbrToCorrectFormat(vsOrChapter, version));
    }

	// Utility functions

	// return a string of a number in the version's digit format
	public static String nbrToCorrectFormat(int nbr, Version versn) {
		if (BART.bDisplayEnglishBookNames)
			return "" + nbr;

		if ("Perso-Arabic".equals(versn.verseNumbering)) {
			// Digits are built least-significant first and inserted at the front. Each table is
			// indexed by digit value 0–9, and 0 yields one character. nbr must not be negative
			// here.
			int remainder = nbr % 10;
			StringBuilder result = new StringBuilder(
					"\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9".charAt(remainder));
			nbr /= 10;
			while (nbr > 0) {
				remainder = nbr % 10;
				result.insert(0, "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9".charAt(remainder));
				nbr /= 10;
			}
			return result.toString();
		}
		
		if ("Eastern-Arabic".equals(versn.verseNumbering)) {
			int remainder = nbr % 10;
			StringBuilder result = new StringBuilder(
					"\u06f0\u06f1\u06f2\u06f3\u0664\u0665\u0666\u06f7\u06f8\u06f9".charAt(remainder));
			nbr /= 10;
			while (nbr > 0) {
				remainder = nbr % 10;
				result.insert(0, "\u06f0\u06f1\u06f2\u06f3\u0664\u0665\u0666\u06f7\u06f8\u06f9".charAt(remainder));
				nbr /= 10;
			}
			return result.toString();
		}
		
		if ("Pakistani".equals(versn.verseNumbering)) {

			int remainder = nbr % 10;
			StringBuilder result = new StringBuilder(
					"\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u0666\u06f7\u06f8\u06f9".charAt(remainder));
			nbr /= 10;
			while (nbr > 0) {
				remainder = nbr % 10;
				result
						.insert(0,
								"\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u0666\u06f7\u06f8\u06f9"
										.charAt(remainder));
				nbr /= 10;
			}
			return result.toString();
		}

        return "" + nbr;
    }
	
	// return true if worked, so can go to this ref
	public boolean tryGoToRef(String bk, int ch, int vs) {
		// A negative result means the reference is not in this version. Only HEB and GNT swap, and
		// only for Bible book abbreviations.
		if (version.getVerseFromRef(bk, ch, vs) < 0) {
			// not in this bible. Only HEB and GNT can switch to each other.
			if (!version.version.equals("HEB") && !version.version.equals("GNT") || !BARTData.isBibleBookAbbreviation(bk))
				return false;
			// Try the other bible
			if (version.version.equals("HEB")) {
				if (!BART.versionExists("GNT"))
					return false;
				version.closeVersion();
				version.version = "GNT";
			} else {
				if (!BART.versionExists("HEB"))
					return false;
				version.closeVersion();
				version.version = "HEB";
			}
			version.setVersion();
		}
		curBookStr = bk;
		curChap = ch;
		curVerse = vs;
		// Only the position is stored here; setVerse asks for the view to be positioned on it
		// later.
		setVerse = true;
		percentExtraHeight = 0.0f;
		
		return true;
	}
}
