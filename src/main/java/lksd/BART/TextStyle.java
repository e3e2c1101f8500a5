/*
 * Builds and holds the Android Paint objects that draw each text style of a version: the
 * interlinear and verse styles come first, then the title styles, offset by inxFirstTitleTS.
 * initialize() must run first to create the Paint slots. setPaints then loads the main, alternate
 * and chapter/verse typefaces, gives every style a base size times the view's scale factor, and
 * records each style name in the shared static textStyleMap. getStyles reads that map to apply
 * overrides from the version's Styles.txt. A font missing from the storage folders falls back to a
 * given typeface and is queued for download, and setPaintSizes rescales paints and recomputes line
 * heights from the stored unscaled sizes.
 */
package lksd.BART;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import static lksd.BART.BART.BARTActivity;
import static lksd.BART.BART.bDebugInfo;
import static lksd.BART.BART.debug;
import static lksd.BART.BART.downloadingFont;
import static lksd.BART.BART.fontDownloadQueue;
import static lksd.BART.BART.msg;
import static lksd.BART.BART.openRandom;
import static lksd.BART.Theme.colorSearchTarget;

public class TextStyle {

    // Paragraph formats
    public static final int FMTPara           = 1;
    public static final int FMTLine           = 2;
    public static final int FMTMargin         = 3;
    public static final int FMTQuote          = 4;
    public static final int FMTQuote2         = 5;
    public static final int FMTQuote3         = 6;
    public static final int FMTQuote4         = 7;
    /**
     * These paragraph format codes 1..15 also index the 16-entry indent and hangingIndent tables
     * used by getIndent.
     */
    public static final int FMTParaIndent     = 8;
    public static final int FMTMarginIndent   = 9;
    public static final int FMTQuoteCenter    = 10;
    public static final int FMTQuoteRight     = 11;
    public static final int FMTQuoteAcrostic  = 12;
    public static final int FMTQuoteMargin    = 13;
    public static final int FMTQuoteMargin2   = 14;
    public static final int FMTQuoteMargin3   = 15;

    // Styles up to nbrTitles are for titles of verse lists; following styles are for the text.
    public static final int htMainTitle         =  0;   // title for a verse list (e.g. Verses Where a Word Appears)
    public static final int htMainTitle1        =  1;
    public static final int htMainTitle2        =  2;
    public static final int htMainTitle3        =  3;
    public static final int htMainTitle4        =  4;
    public static final int htMainSection         =  5;
    public static final int htMainSection1        =  6;
    public static final int htMainSection2        =  7;
    public static final int htMainSection3        =  8;
    public static final int htSection         =  9;   // OSIS subheading
    public static final int htSection1        = 10;   // paragraph format
    public static final int htSection2        = 11;   // paragraph format
    public static final int htSection3        = 12;   // paragraph format = OT book title
    public static final int htSection4        = 13;   // paragraph format
    public static final int htSectionSpeaker  = 14;   // paragraph format = speaker
    public static final int htCrossRef        = 15;
    public static final int htFootNoteText    = 16;
    public static final int htXRefText        = 17;
    public static final int htChapterDescription = 18;
    public static final int htIntroMainTitle  = 19;  // prefix with "Intro" if corresponding usfm style begins with "i" and isn't describing a chapter (paragraph)
    public static final int htIntroMainTitle1 = 20;
    public static final int htIntroMainTitle2 = 21;
    public static final int htIntroMainTitle3 = 22;
    public static final int htIntroMainTitle4 = 23;
    public static final int htIntroMainTitleExt  = 24;
    public static final int htIntroMainTitleExt1 = 25;
    public static final int htIntroMainTitleExt2 = 26;
    public static final int htIntroMainSection  = 27;
    public static final int htIntroMainSection1 = 28;
    public static final int htIntroMainSection2 = 29;
    public static final int htIntroMainSection3 = 30;
    public static final int htIntroSectionTitle  = 31;
    public static final int htIntroSectionTitle1 = 32;
    public static final int htIntroSectionTitle2 = 33;
    public static final int htIntroOutlineTitle  = 34; // title for the outline list (e.g. Philippians)
    public static final int htIntroOutline1      = 35;
    public static final int htIntroOutline2      = 36;
    public static final int htIntroOutline3      = 37;
    public static final int htIntroOutline4      = 38;
    public static final int htNavigationOutlineNoDisplay = 39;
    public static final int htDescriptiveHeading = 40;
    /**
     * Count of title styles htMainTitle..htDescriptiveHeading (0..40), which sit after the text
     * styles in the paint arrays.
     */
    public static final int nbrTitles = 41;
    /**
     * Text style slots 0..12 come first; each value is one more than the previous, so inserting a
     * style shifts every slot after it.
     */
    public static final int inxWordTS        = 0;
    public static final int inxWordHilitedTS = inxWordTS + 1;
    public static final int inxGlossTS       = inxWordHilitedTS + 1;
    public static final int inxGlossWordOrderTS = inxGlossTS + 1;
    public static final int inxBookTS        = inxGlossWordOrderTS + 1;
    public static final int inxChapterTS     = inxBookTS + 1;
    public static final int inxVerseTS       = inxChapterTS + 1;
    public static final int inxVerseInListTS = inxVerseTS + 1;
    public static final int inxVerseWithSoundTS = inxVerseInListTS + 1;
    public static final int inxTranslitTS    = inxVerseWithSoundTS + 1;
    public static final int inxStrongsTS     = inxTranslitTS + 1;
    public static final int inxParseTS       = inxStrongsTS + 1;
    public static final int inxRootTS        = inxParseTS + 1;
    /**
     * Equals 13, so a title constant plus this offset gives its slot; for example, htSection (9)
     * maps to paint[22] and htDescriptiveHeading (40) to paint[53].
     */
    public static final int inxFirstTitleTS  = inxRootTS + 1;
    /**
     * Written as a literal that must equal inxFirstTitleTS + nbrTitles (13 + 41 = 54); a smaller
     * value would make setPaints index past the end of the style arrays.
     */
    public static final int nbrStyles = 54;

    /**
     * First-line indents in unscaled units, indexed by the FMT paragraph codes 0..15. getIndent
     * multiplies them by the scale factor and halves them.
     */
    private static final int[] indent =
    {  0, 20,  0,  0, 30, 40, 50, 60, 40, 20, 0,  0,  0,  0, 20, 40 };
    /**
     * Indents for lines after the first, indexed like indent; for example, FMTQuote (4) starts at
     * 30 and wraps at 50.
     */
    private static final int[] hangingIndent =
            {  0,  0,  0,  0, 50, 60, 70, 80, 20, 40, 0,  0,  0,  0, 20, 40 };

    public Typeface chapVerseTypeface;
    public Typeface mainTypeface;
    /**
     * Holds at most ten alternate fonts, so version.nbrAlternateTypeFaces must not exceed 10 when
     * setPaints fills these arrays.
     */
    public Typeface[] alternateTypeface = new Typeface[10];
    public Paint[] alternatePaint = new Paint[10];
    public Typeface defaultTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

    /**
     * Maps a style name such as "Verse" to its slot; it is static, so every instance shares it,
     * and each setPaints call rewrites the same keys.
     */
    public static Map<String, Integer> textStyleMap = new HashMap<>();

    /**
     * Entries stay null until initialize() runs, and every other method that touches paint assumes
     * they exist.
     */
    private final Paint[] paint = new Paint[nbrStyles];
    public int[] lineHeight = new int[nbrStyles];
    /**
     * Unscaled base sizes; the Paint objects hold the scaled size, and setPaintSizes recomputes
     * that size from these values.
     */
    private final int[] fontSize = new int[nbrStyles];
    public int[] color = new int[nbrStyles];
    public int[] paraFirstIndent = new int[nbrStyles];
    public int[] paraOtherIndent = new int[nbrStyles];
    public int[] paraRightIndent = new int[nbrStyles];
    public String[] paraJustification = new String[nbrStyles];

    public void initialize() {
        // Must be called before setPaints, setPaintSizes or any getter, since they dereference
        // these Paint slots.
        for (int i = 0; i < nbrStyles; i++) paint[i] = new Paint();
    }

    // Font Queue functions
    public static Typeface loadTypeFace(Version version, String fontName, Typeface defaultTypeface) {
        // An empty name skips the folder search and the download and returns the fallback
        // directly.
        if (!"".equals(fontName)) {
            Typeface newTypeFace = defaultTypeface;
            boolean bFound = false;
            // Folders are tried in list order; a folder that is missing or not a directory is
            // logged and skipped, and an exception while checking one folder is logged before the
            // next is tried.
            for (String secStge:BART.secStgeAryList) {
                try {
                    File folder = new File(secStge);
                    if (folder.exists() && folder.isDirectory()) {
                        File tfile = new File(folder, fontName);
                        if (tfile.exists()) {
                            if (bDebugInfo) {
                                debug(BART.class.getName() + " loadTypeFace", "Found " + version.fontFileName + " font", Level.INFO);
                            }
                            try {
                                newTypeFace = Typeface.create(
                                        Typeface.createFromFile(tfile),
                                        Typeface.NORMAL);
                                // Setting bFound here is the only way to avoid the download below.
                                bFound = true;
                                break;
                            } catch (Throwable psex) {
                                debug(BART.class.getName() + " loadTypeFace", "Could not load " + fontName +
                                        " font; error: " + psex.toString(), Level.WARNING);
                            }
                            // A font file that can't be loaded stops the search
                            debug(BART.class.getName() + " loadTypeFace", "Could not load " + fontName + " font. Trying download.", Level.INFO);
                            // Leaves the loop with bFound still false, so the download request
                            // below runs.
                            break;
                        }
                    } else {
                        debug(BART.class.getName() + " loadTypeFace", "Invalid folder: " + secStge, Level.WARNING);
                    }
                } catch (Exception ex) {
                    debug(BART.class.getName() + " loadTypeFace", "Exception: " + ex, Level.WARNING);
                }
            }
            if (!bFound) {
                debug(BART.class.getName() + " loadTypeFace", "Could not load " + fontName + " font. Trying download.", Level.INFO);
                // Until the downloaded font is available, the caller gets the fallback typeface;
                // the rebuildingFiles flag is raised on the main view when one exists.
                downloadFont(version, fontName, false);
                if (version.mainView != null) version.mainView.rebuildingFiles = true;
            }
            return newTypeFace;
        }
        return defaultTypeface;
    }

    public static void downloadFont(Version version, String fontFileName, boolean bInterfaceFont) {
        String fontName;

        // Derives the queue key by dropping the suffix: "AbcAndroid.ttf" loses 11 characters and
        // becomes "Abc", while "Abc.ttf" loses its last 4 characters and also becomes "Abc". Names
        // shorter than four characters would make substring throw.
        if (fontFileName.endsWith("Android.ttf")) {
            fontName = fontFileName.substring(0, fontFileName.length() - 11);
        } else {
            fontName = fontFileName.substring(0, fontFileName.length() - 4);
        }
        boolean bFound = false;
        // Linear scan so that the same base font is queued only once, however many styles request
        // it.
        for (int inx = 0; inx < fontDownloadQueue.size(); inx++) {
            if (fontName.equals(fontDownloadQueue.get(inx))) {
                bFound = true;
                break;
            }
        }
        if (!bFound) {
            debug(BART.class.getName() + " downloadFont", "Font " + fontName + " not in download queue. Adding...", Level.INFO);
            fontDownloadQueue.add(fontName);
            // Only one download runs at a time; while downloadingFont is set, new fonts are only
            // appended to the shared queue.
            if (!downloadingFont) {
                debug(BART.class.getName() + " downloadFont", "Downloading font " + fontName, Level.INFO);
                downloadingFont = true;
                // Get the font zip file
                String downloadURL = BARTActivity.appUrl + fontName + "Android.zip";
                DownloadFile downloadFile = new DownloadFile();
                downloadFile.versionName = version.version;
                downloadFile.versionRoot = version.versionRoot;
                // Arguments are the URL, the local file name, a display description and the kind
                // "font".
                downloadFile.execute(downloadURL, fontName + "Android.zip",
                        fontName + " font", "font");
            }
        } else {
            debug(BART.class.getName() + " downloadFont", "Font " + fontName + " is already in download queue", Level.INFO);
        }
    }

    // Open and set up paint styles for the text displays
    public boolean setPaints(Version version) {
        if (bDebugInfo) debug("setting up paints");

        // Typefaces are resolved before any setUpStyle call, because each style captures the
        // Typeface object passed to it.
        if (version.fontFileName == null) {
            mainTypeface = defaultTypeface;
        } else {
            mainTypeface = loadTypeFace(version, version.fontFileName, defaultTypeface);
        }

        // Each alternate Paint is recreated on every call, and its font falls back to
        // defaultTypeface when missing.
        for (int inx = 0; inx < version.nbrAlternateTypeFaces; inx++) {
            alternateTypeface[inx] = loadTypeFace(version, version.alternateFontFileName[inx], defaultTypeface);
            alternatePaint[inx] = new Paint();
            setUpAlternateTypeFace(version, inx);
        }

        if (version.interfaceFontFileName == null) {
            chapVerseTypeface = mainTypeface;
        } else {
            // The chapter/verse font falls back to mainTypeface rather than the serif default when
            // it cannot be loaded.
            chapVerseTypeface = loadTypeFace(version, version.interfaceFontFileName, mainTypeface);
        }

        // interlinear
        setUpStyle(version, inxWordTS, mainTypeface, 18, "Word", 00, 00, 00, "l");
        setUpStyle(version, inxWordHilitedTS, mainTypeface, 18, "WordHilited", 00, 00, 00, "l");
        setUpStyle(version, inxGlossTS, defaultTypeface, 12, "Gloss", 00, 00, 00, "l");
        setUpStyle(version, inxGlossWordOrderTS, defaultTypeface, 8, "GlossWordOrder", 00, 00, 00, "l");

        // regular text
        setUpStyle(version, inxBookTS, defaultTypeface, 24, "Book", 00, 00, 00, "l");
        setUpStyle(version, inxChapterTS, chapVerseTypeface, 24, "Chapter", 00, 00, 00, "l");
        setUpStyle(version, inxVerseTS, chapVerseTypeface, 14, "Verse", 00, 00, 00, "l");
        setUpStyle(version, inxVerseInListTS, chapVerseTypeface, 14, "VerseInList", 00, 00, 00, "l");
        setUpStyle(version, inxVerseWithSoundTS, chapVerseTypeface, 14, "VerseWithSound", 00, 00, 00, "l");
        setUpStyle(version, inxTranslitTS, defaultTypeface, 12, "Translit", 00, 00, 00, "l");
        setUpStyle(version, inxStrongsTS, defaultTypeface, 12, "Strongs", 00, 00, 00, "l");
        setUpStyle(version, inxParseTS , defaultTypeface, 12, "Parse", 00, 00, 00, "l");
        setUpStyle(version, inxRootTS , chapVerseTypeface, 16, "Root", 00, 00, 00, "l");

        // Title content
        setUpStyle(version, inxFirstTitleTS, mainTypeface, 26, "MainTitle", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 1, mainTypeface, 26, "MainTitle1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 2, mainTypeface, 26, "MainTitle2", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 3, mainTypeface, 26, "MainTitle3", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 4, mainTypeface, 26, "MainTitle4", 00, 00, 00, "l");

        setUpStyle(version, inxFirstTitleTS + 5, mainTypeface, 24, "MainSection", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 6, mainTypeface, 24, "MainSection1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 7, mainTypeface, 24, "MainSection2", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 8, mainTypeface, 24, "MainSection3", 00, 00, 00, "l");

        setUpStyle(version, inxFirstTitleTS + 9, mainTypeface, 22, "Section", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 10, mainTypeface, 22, "Section1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 11, mainTypeface, 22, "Section2", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 12, mainTypeface, 22, "Section3", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 13, mainTypeface, 22, "Section4", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 14, mainTypeface, 20, "SectionSpeaker", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 15, mainTypeface, 20, "CrossRef", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 16, mainTypeface, 18, "FootnoteText", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 17, mainTypeface, 18, "XRefText", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 18, mainTypeface, 18, "ChapterDescription", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 19, mainTypeface, 26, "IntroMainTitle", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 20, mainTypeface, 26, "IntroMainTitle1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 21, mainTypeface, 26, "IntroMainTitle2", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 22, mainTypeface, 26, "IntroMainTitle3", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 23, mainTypeface, 26, "IntroMainTitle4", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 24, mainTypeface, 26, "IntroMainTitleExt", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 25, mainTypeface, 26, "IntroMainTitleExt1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 26, mainTypeface, 26, "IntroMainTitleExt2", 00, 00, 00, "l");

        setUpStyle(version, inxFirstTitleTS + 27, mainTypeface, 24, "IntroMainSection", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 28, mainTypeface, 24, "IntroMainSection1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 29, mainTypeface, 24, "IntroMainSection2", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 30, mainTypeface, 24, "IntroMainSection3", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 31, mainTypeface, 22, "IntroSectionTitle", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 32, mainTypeface, 22, "IntroSectionTitle1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 33, mainTypeface, 22, "IntroSectionTitle2", 00, 00, 00, "l");
        // The outline title is the only style set up centred ("c").
        setUpStyle(version, inxFirstTitleTS + 34, mainTypeface, 22, "IntroOutlineTitle", 00, 00, 00, "c");
        setUpStyle(version, inxFirstTitleTS + 35, mainTypeface, 18, "IntroOutline1", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 36, mainTypeface, 18, "IntroOutline2", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 37, mainTypeface, 18, "IntroOutline3", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 38, mainTypeface, 18, "IntroOutline4", 00, 00, 00, "l");
        setUpStyle(version, inxFirstTitleTS + 39, mainTypeface, 18, "NavigationOutlineNoDisplay", 00, 00, 00, "l");

        setUpStyle(version, inxFirstTitleTS + 40, mainTypeface, 18, "DescriptiveHeading", 00, 00, 00, "l");

        // version.mainView must be non-null here and in setUpStyle, which reads its mScaleFactor.
        version.mainView.verseListRowRefPaint.setStrokeWidth(10f);
        version.mainView.verseListRowRefPaint.setAntiAlias(true);
        version.mainView.verseListRowRefPaint.setStrokeWidth(5f);
        version.mainView.verseListRowRefPaint.setStrokeCap(Paint.Cap.ROUND);
        version.mainView.verseListRowRefPaint.setTextSize(20);
        version.mainView.verseListRowRefPaint.setTypeface(chapVerseTypeface);

        version.mainView.verseListRowPaint.setStrokeWidth(10f);
        version.mainView.verseListRowPaint.setAntiAlias(true);
        version.mainView.verseListRowPaint.setStrokeWidth(5f);
        version.mainView.verseListRowPaint.setStrokeCap(Paint.Cap.ROUND);
        version.mainView.verseListRowPaint.setTextSize(20);
        version.mainView.verseListRowPaint.setTypeface(mainTypeface);

        version.mainView.srchHighlightPaint.setStrokeWidth(10f);
        version.mainView.srchHighlightPaint.setAntiAlias(true);
        version.mainView.srchHighlightPaint.setStrokeWidth(5f);
        version.mainView.srchHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        // The search highlight size is scaled here and scaled again in setPaintSizes, using the
        // same base of 18.
        version.mainView.srchHighlightPaint.setTextSize(18 * version.mainView.mScaleFactor);
        version.mainView.srchHighlightPaint.setTypeface(mainTypeface);
        version.mainView.srchHighlightPaint.setColor(colorSearchTarget);

        // Returns false whatever happens.
        return false;
    }

    private void setUpAlternateTypeFace(Version version, int inx) {
        alternatePaint[inx].setStrokeWidth(10f);
        alternatePaint[inx].setAntiAlias(true);
        alternatePaint[inx].setStrokeWidth(5f);
        alternatePaint[inx].setStrokeCap(Paint.Cap.ROUND);
        alternatePaint[inx].setTextSize(20);
        alternatePaint[inx].setTypeface(alternateTypeface[inx]);
    }

    /**
     * The three int parameters are stored as first, other and right paragraph indents in that
     * order, and paraJust as the justification code.
     */
    private void setUpStyle(Version version, int inx, Typeface typeFace, int fntSize,
                            String styleName,
                            int paraTxtIndent, int paraNumIndent, int indentInc,
                            String paraJust) {
        paint[inx].setAntiAlias(true);
        paint[inx].setStrokeWidth(5f);
        paint[inx].setStrokeCap(Paint.Cap.ROUND);
        paint[inx].setTypeface(typeFace);
        // Stores the scaled size on the Paint but keeps the unscaled size separately; lineHeight
        // is not set here and stays 0 until setPaintSizes runs.
        paint[inx].setTextSize(fntSize * version.mainView.mScaleFactor);
        fontSize[inx] = fntSize;
        // Registers the name so that getStyles can find this slot; a repeated name overwrites the
        // earlier index.
        TextStyle.textStyleMap.put(styleName, inx);
        paraFirstIndent[inx] = paraTxtIndent;
        paraOtherIndent[inx] = paraNumIndent;
        paraRightIndent[inx] = indentInc;
        paraJustification[inx] = paraJust;
    }

    public void setPaintSizes(MainView mainView) {
        if (bDebugInfo) debug("setting paint sizes");
        for (int inx = 0; inx < nbrStyles; inx++) {
            // Rescaling from fontSize rather than the Paint's current size keeps repeated scale
            // changes from compounding.
            paint[inx].setTextSize(fontSize[inx] * mainView.mScaleFactor);
            Paint.FontMetricsInt fmi = paint[inx].getFontMetricsInt();
            // top is negative, so this is the full extent; for example, top -30 and bottom 8 give
            // a line height of 38.
            lineHeight[inx] = fmi.bottom - fmi.top;
        }
        mainView.srchHighlightPaint.setTextSize(18 * mainView.mScaleFactor);
        // The gap before a book title equals one line of the word style, so it tracks the same
        // scale.
        mainView.gapBeforeBookTitle = lineHeight[inxWordTS];
    }

    public Paint getPaint(int paintInx) {
        return paint[paintInx];
    }

    public Paint getTitlePaint(int paintInx) {
        // paintInx is an ht title constant, not a slot; for example, getTitlePaint(htCrossRef =
        // 15) returns paint[28].
        return paint[paintInx + TextStyle.inxFirstTitleTS];
    }

    public float getFontSize(int paintInx) {
        // Returns the unscaled base size, not the scaled size held by the Paint.
        return fontSize[paintInx];
    }

    public float getTitleFontSize(int paintInx) {
        return fontSize[paintInx + TextStyle.inxFirstTitleTS];
    }

    public int getLineHeight(int paintInx) {
        return lineHeight[paintInx];
    }

    public int getTitleLineHeight(int paintInx) {
        return lineHeight[paintInx + TextStyle.inxFirstTitleTS];
    }

    public void setFontFace(Version version, int inxStyle, String fontFace) {
        debug("setFontFace "  + version.version + " inx=" + inxStyle + " to " + fontFace);
        // "default" selects the serif default, and the version's own font file name reuses the
        // already loaded mainTypeface without another search. Any other name goes through
        // loadTypeFace and may be queued for download. fontFace must be non-null.
        if ("default".equals(fontFace)) paint[inxStyle].setTypeface(defaultTypeface);
        else if (fontFace.equals(version.fontFileName)) paint[inxStyle].setTypeface(mainTypeface);
        else {
            paint[inxStyle].setTypeface(loadTypeFace(version, fontFace, defaultTypeface));
        }
    }

    public void setFontSize(Version version, int inxStyle, int fontSize) {
        // Updates both the base size and the scaled Paint size; lineHeight keeps its old value
        // until setPaintSizes runs.
        this.fontSize[inxStyle] = fontSize;
        paint[inxStyle].setTextSize(fontSize * version.mainView.mScaleFactor);
    }

    public void setFontColor(int inxStyle, int color) {
        paint[inxStyle].setColor(color);
    }

    public static int getIndent(Version version, int styleInx, boolean bFirstLine, float mScaleFactor) {
        float indentSize;

        // In book mode, the three paragraph alignment codes get no indent at all.
        if (version.bBook) {
            switch (styleInx) {
                case FMTParaLeft:
                case FMTParaCenter:
                case FMTParaRight:
                    return 0;
                default:
            }
        }
        switch (styleInx) {
            case htChapterDescription: {
                // A chapter description indents only its first line, like a normal paragraph.
                indentSize = bFirstLine ? 20 : 0;
                break;
            }
            case htIntroOutline1:
                indentSize = bFirstLine ? 00 : 20;
                break;
            case htIntroOutline2:
                indentSize = bFirstLine ? 40 : 50;
                break;
            case htIntroOutline3:
                indentSize = bFirstLine ? 60 : 70;
                break;
            case htIntroOutline4:
                indentSize = bFirstLine ? 80 : 90;
                break;
            default:
                // Codes outside 0..15, including FMTParaLeft..FMTParaRight in non-book mode, get
                // no indent. For example, FMTQuote (4) with mScaleFactor 2.0 gives 30 * 2 / 2 = 30
                // pixels on the first line.
                indentSize = styleInx < 0 ? 0 :
                        styleInx < indent.length
                                ? (bFirstLine ? indent[styleInx] : hangingIndent[styleInx]) :
                                0;
        }
        // Halving after scaling means a scale factor of 2 yields the raw table units as pixels;
        // the cast truncates any fraction.
        return (int) (indentSize * mScaleFactor / 2);
    }

    /**
     * These alignment codes lie above the 16-entry indent tables and share values 19..21 with the
     * intro main title constants.
     */
    static final int FMTParaLeft = 19;
    static final int FMTParaCenter = 20;
    static final int FMTParaRight = 21;

    public static int getJustification(Version mainView, int styleInx) {
        // In book mode, only the three alignment codes survive; everything else, including
        // FMTQuoteCenter and FMTQuoteRight, becomes FMTPara.
        if (mainView.bBook) {
            switch (styleInx) {
                case FMTParaLeft:
                    return FMTParaLeft;
                case FMTParaCenter:
                    return FMTParaCenter;
                case FMTParaRight:
                    return FMTParaRight;
                default:
                    return FMTPara;
            }
        }
        // Outside book mode, the two quote alignments are checked first; any code not matched by
        // either switch becomes FMTPara.
        switch (styleInx) {
            case FMTQuoteCenter:
                return FMTQuoteCenter;
            case FMTQuoteRight:
                return FMTQuoteRight;
            default:
                break;
        }
        switch (styleInx) {
            case FMTParaLeft:
                return FMTParaLeft;
            case FMTParaCenter:
                return FMTParaCenter;
            case FMTParaRight:
                return FMTParaRight;
            default:
                return FMTPara;
        }
    }


    public boolean getStyles(Version version) {
        boolean bUnknown = false;
        try {
            // The styles file lives in versionRoot and is named after the version, for example
            // "<version>Styles.txt". If it is absent, nothing changes.
            File sEntry = new File(version.versionRoot, version.version + "Styles.txt");
            if (sEntry.exists()) {
                RandomAccessFile styles = openRandom(version.versionRoot, version.version + "Styles.txt", "r");
                try {
                String line = styles.readLine();
                while (line != null) {
                    line = line.trim();
                    // A line must split on "=" into 2 or 5 parts; only the second part is read. A
                    // blank line splits into one part and is reported as unparseable.
                    String[] parts=line.split("=");
                    if (parts.length==2 || parts.length==5) {
                        // The value list is face,size and optionally
                        // first,other,right,justification. For example, "Verse=default,16,0,0,0,l"
                        // sets the default typeface and size 16 with zero indents and "l". A list
                        // with more than two values must have all six.
                        String[] vals=parts[1].split(",");
                        // The name "IntroOutline" is accepted as an alias for the outline title
                        // style.
                        if (parts[0].equals("IntroOutline")) parts[0] = "IntroOutlineTitle";
                        // Lookup relies on textStyleMap having been filled by setPaints; otherwise
                        // every name counts as unknown.
                        if (textStyleMap.containsKey(parts[0])) {
                            int inxStyle = textStyleMap.get(parts[0]);
                            setFontFace(version, inxStyle, vals[0]);
                            setFontSize(version, inxStyle,Integer.parseInt(vals[1]));
                            if (vals.length>2) {
                                paraFirstIndent[inxStyle] = Integer.parseInt(vals[2]);
                                paraOtherIndent[inxStyle] = Integer.parseInt(vals[3]);
                                paraRightIndent[inxStyle] = Integer.parseInt(vals[4]);
                                paraJustification[inxStyle] = vals[5];
                            }
                        }
                        else {
                            // Unknown names are remembered and reported once after the whole file
                            // is read, rather than once per line.
                            bUnknown=true;
                            debug("Error: Unknown style \"" + parts[0] + "\"");
                        }
                    } else {
                        msg("Error: Can't parse style line \"" + line + "\"");
                        debug("Error: Can't parse style line \"" + line + "\"");
                    }
                    line = styles.readLine();
                }
                } finally {
                    // Closes the file even when a line throws; only IOException is caught below,
                    // so a non-numeric size propagates NumberFormatException to the caller.
                    styles.close();
                }
            }
        } catch (IOException ex) {
            msg("IOException on styles");
            debug("IOException on styles " + ex);
        }
        if (bUnknown) {
            msg("This version contains unknown styles. Please update the app.");
            debug("This version contains unknown styles. Please update the app.");
        }
        // Returns false whatever the file contains.
        return false;
    }

    public static boolean isIntroHeader(int styleInx) {
        // True for the chapter description (18) or any intro title from 19 up to the outline title
        // (34); the outline entries themselves are excluded.
        return styleInx == htChapterDescription || (styleInx >= htIntroMainTitle && styleInx <= htIntroOutlineTitle);
    }

    public static boolean isIntroParagraph(int styleInx) {
        // True for the chapter description (18) or the four outline levels (35..38), the same
        // styles that getIndent gives hanging indents.
        return styleInx == htChapterDescription || (styleInx >= htIntroOutline1 && styleInx <= htIntroOutline4);
    }
}
