/*
 * Builds the search screen for the active version: a text box with autocomplete, an optional range
 * button and ignore-diacritics row, and a list of matching verse references. Lookups read binary
 * index files opened in the constructor: a sorted word list reached through first-one and
 * first-two character maps, a concordance of packed verse-and-offset entries per word, and a
 * per-position word pointer file used to confirm phrases. checkWord serves both autocomplete,
 * returning strings on a filter thread, and full searches inside UpdateListTask, which fills the
 * shared highlight map and Search tag list before building rows. Busy flags coordinate these
 * threads, so a new request either cancels and waits for a running scan or is ignored.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SearchView extends View {

    private boolean bSearchWithProgressBar = true;
    /**
     * Polled by every scan loop in checkWord and by the list-building loop in UpdateListTask. It
     * is set by cancelCurrentSearchAndWait, by cancelling the progress dialog, and by reaching
     * maxListSize. checkWord clears it before returning, so a stop caused by the cap does not
     * cancel the next search.
     */
    public static boolean bCancelCheckWord;
    /**
     * Cap on entries collected by one checkWord call; reaching it sets bCancelCheckWord, which
     * ends the scan early with the entries gathered so far.
     */
    private final int maxListSize = 10000;
    private int nbrInList = 0;
    AutoCompleteTextView textView;
    ArrayAdapter<String> wladapter;
    Button searchBtn;
    Button rangeBtn;
    RandomAccessFile newWindowsConcRAF;	// concordance file
    RandomAccessFile newWindowsConcOfstRAF; // concordance offset file
    /**
     * Word strings are read from wordFile at byte offsets held as 4-byte ints in wordOfstFile, so
     * word number n is located by reading the offset at byte n * 4.
     */
    RandomAccessFile wordFile;
    RandomAccessFile wordOfstFile;
    /**
     * Holds one fixed-size record per word position in the text; the first field is the word
     * number, read as 2 bytes (3 for the HEB version).
     */
    RandomAccessFile wordPtrFile;
    RandomAccessFile wordListFile;		//List of words, stripped of diacritics when they are ignored
    RandomAccessFile wordListOfstFile;	//Offset of each word in wordListFile
    RandomAccessFile strippedToConcFile = null;	//This maps the word number in a stripped list to the word number in the regular list
    int strippedWordFileLen;			//Length in bytes of wordListFile
    /**
     * Number of entries in wordListFile, one per 4-byte offset in wordListOfstFile.
     */
    int nbrUniqueWords = 0;
    int wordNbr, charNbr;
    String word;
    /**
     * Maps a prefix of one or two characters to the index of the first word in the sorted word
     * list that starts with it. Both maps are filled by createTwoCharMap from the FirstTwoCharsPtr
     * file of whichever word list is open.
     */
    Map<String, Integer> firstCharMap = new HashMap<String, Integer>();
    Map<String, Integer> firstTwoCharsMap = new HashMap<String, Integer>();
    Timer timer = null;
    TimerTask updateDisplay = null;
    public static final int SEARCH_TEXT = 0;
    public static final int SEARCH_GLOSS = 1;
    public static final int SEARCH_ROOT = 2;
    /**
     * Used as the record index into the RevInx offset file for a root search, and shown in the
     * label that replaces the diacritics checkbox for non-text searches.
     */
    public static int glossInx = -1;
    public static int interLineToSearch; // SEARCH_TEXT, SEARCH_GLOSS or SEARCH_ROOT
    // SearchView.glossInx is the Strong's number to search for
    boolean bSearchingConcordance = false;
    boolean bListTaskRunning = false;	// an UpdateListTask is running; cleared in its onPostExecute
    /**
     * When false, the autocomplete filter returns no results without scanning; it is cleared while
     * a full search runs and after a dropdown item is picked, and restored in onPostExecute.
     */
    boolean bAllowAutocomplete = true;
    private int viewWidth, viewHeight;
    private boolean horizontal = false;
    InputMethodManager imm;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set by ScaleListener during a pinch so the next ACTION_UP in the list layout saves options
     * and is consumed instead of reaching the list.
     */
    boolean bScaleDone = false;
    Toast srchMsg = null;
    /**
     * -1 when the version font has no stripping rules; otherwise one of the IGNORING_ constants,
     * which picks the branch taken in stripDiacritics and makes the constructor add the checkbox
     * or label row.
     */
    int ignoreDiacriticsFont = -1;
    final int IGNORING_NOORI = 0;
    final int IGNORING_LATEEF = 1;
    final int IGNORING_GALATIA = 2;
    final int IGNORING_EZRA = 3;
    final int IGNORING_BHOORAL = 4;
    final int IGNORING_SCHEHERAZADE = 5;
    final int IGNORING_AWAMI = 6;
    /**
     * True for the Arabic fonts, where marks are separate characters in a word; checkWord then
     * ends a scan only when the first character stops matching instead of the first two.
     */
    boolean diacriticsAreSeparateChars = false;
    /**
     * Taken when the view is created and used only in the timing debug message in onPostExecute.
     */
    long startTime = System.currentTimeMillis();

    /**
     * Field initializers run before the constructor body, so the version is fixed when this view
     * is made; in split layout the lower view is used unless the main view was touched last.
     */
    Version version = (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower.version : BART.mainView.version;	// set to active mainview
    String versionName;
    /**
     * Backing list for the result ListView; each entry is a reference, possibly followed by
     * comma-separated word positions.
     */
    private ArrayList<String> listRefs;
    ListView listView;
    Context ctx;

    /**
     * Picks a diacritics mode from the version font, opens the index files, starts the first
     * search or list rebuild, and builds the layout. bDoSearchFirst runs the search in the text
     * box at once; interlinearLineToSearch selects text, gloss or root search.
     */
    public SearchView(Context context, boolean bDoSearchFirst, int interlinearLineToSearch) {
        super(context);

        BART.saveReferenceBeforeSearch();

        ctx = context;

        try {
            interLineToSearch = interlinearLineToSearch;

            versionName = version.version;
            // Only the font file name decides the mode; a name that matches none of these leaves
            // stripping limited to lower-casing in stripDiacritics.
            if ("NooriAndroid.ttf".equals(version.fontFileName)) {
                ignoreDiacriticsFont = IGNORING_NOORI;
            } else if (version.fontFileName.startsWith("Awami")) {
                ignoreDiacriticsFont = IGNORING_AWAMI;
            } else if ("LateefAndroid.ttf".equals(version.fontFileName)) {
                ignoreDiacriticsFont = IGNORING_LATEEF;
            } else if ("BhooralAndroid.ttf".equals(version.fontFileName)) {
                ignoreDiacriticsFont = IGNORING_BHOORAL;
            } else if ("ScheherazadeAndroid.ttf".equals(version.fontFileName)) {
                ignoreDiacriticsFont = IGNORING_SCHEHERAZADE;
            } else if ("GalatiaAndroid.ttf".equals(version.fontFileName)) {
                ignoreDiacriticsFont = IGNORING_GALATIA;
            } else if (version.fontFileName.startsWith("Ezra") && version.fontFileName.endsWith("Android.ttf")) {
                ignoreDiacriticsFont = IGNORING_EZRA;
            } else {
                ignoreDiacriticsFont = -1;
            }

            //Arabic diacritics are separate characters in the word.
            //So finding words, two and one letter combos is different
            diacriticsAreSeparateChars = (ignoreDiacriticsFont == IGNORING_NOORI || ignoreDiacriticsFont == IGNORING_LATEEF
                    || ignoreDiacriticsFont == IGNORING_BHOORAL || ignoreDiacriticsFont == IGNORING_SCHEHERAZADE
                    || ignoreDiacriticsFont == IGNORING_AWAMI);

            //Build firstTwoCharsMap and firstCharMap
            createTwoCharMap();

            // Each concordance file is looked for first in the version folder, then in BART.root;
            // openRandom returns null for a missing file, which triggers the fallback.
            newWindowsConcOfstRAF = openRandom(version.versionRoot, versionName + "ConcOfst", "r");
            if (newWindowsConcOfstRAF == null) { // not in the version folder
                // see if it's in the bart folder
                if (new File(BART.root, versionName + "ConcOfst").exists()) {
                    newWindowsConcOfstRAF = openRandom(BART.root, versionName + "ConcOfst", "r");
                }
            }
            newWindowsConcRAF = openRandom(version.versionRoot, versionName + "Conc", "r");
            if (newWindowsConcRAF == null) { // not in the version folder
                // see if it's in the bart folder
                if (new File(BART.root, versionName + "Conc").exists()) {
                    newWindowsConcRAF = openRandom(BART.root, versionName + "Conc", "r");
                }
            }
            wordPtrFile = openRandom(version.versionRoot, versionName + "WordInx", "r");
            // Glyph display reads its words from the Android word and offset files; otherwise the
            // plain ones are used. Both pairs share the same 4-byte offset layout.
            if (version.bDisplayGlyphs) {
                wordOfstFile = openRandom(version.versionRoot, versionName + "AndroidWordOfst", "r");
                wordFile = openRandom(version.versionRoot, versionName + "AndroidWord", "r");
            } else {
                wordOfstFile = openRandom(version.versionRoot, versionName + "WordOfst", "r");
                wordFile = openRandom(version.versionRoot, versionName + "Word", "r");
            }

            // These four files are needed for any text lookup; without them the view returns to
            // the main view before any layout is built.
            if (newWindowsConcOfstRAF == null || newWindowsConcRAF == null || wordListFile == null || wordListOfstFile == null) {
                BART.msg("Error: Can't open concordance and wordlist files");
                BART.returnToMainView();
                return;
            }
            // Upper bound on the file pointer for every word-list scan in checkWord.
            strippedWordFileLen = (int) wordListFile.length();

            try {
                // Each offset is one 4-byte int, so a 4000-byte offset file gives 1000 words.
                nbrUniqueWords = (int) (wordListOfstFile.length() / 4);
            } catch (IOException ex) {
                BART.debug("Can't get strippedWordOfstFile length");
            }
            wordNbr = charNbr = 0;

            setFocusable(true);

            Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
            viewWidth = display.getWidth();
            viewHeight = display.getHeight();

            horizontal = (viewWidth > viewHeight);

            BART.BARTActivity.setTitle("Search");

            // Weight 1 lets the text box take the space left in the button row; weight 0 keeps
            // each button at its own width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT, 0);

            listRefs = new ArrayList<String>();
            // doSearchAfterInit posts the search with a delay because textView, imm and searchBtn
            // are only created further down in this constructor.
            if (bDoSearchFirst) {
                doSearchAfterInit();
            }
            else {
                bSearchingConcordance = false;
                bCancelCheckWord = false;
                bAllowAutocomplete = false;
                // With bForceSearch false, buildList only starts a task if a non-empty Search tag
                // list exists; the task then rebuilds the rows from the existing highlight map
                // without searching again.
                buildList(false);
            }

            listView = new ListView(ctx);
            // Picking a result leaves the search screen: files are closed, the chosen verse is
            // shown in the active main view, and the list position and search text are kept for
            // the verse list drawer.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    //Select the tagName in titleBar and Close openFiles
                    BART.currentList = "Search";
                    BART.titleBar.setListSelection();
                    
                    closeFiles();
                    
                    String listRef = listRefs.get(position);
                    // Rows built in doInBackground look like "Gen 1:1,3,7", where the numbers are
                    // matched word positions; only the part before the first comma is a reference
                    // getVerseFromRef accepts.
                    if (listRef.contains(",")) { //has word number included - Strip it off
                        listRef = listRef.split(",")[0];
                    }
                    
                    //Save pushBack position
                    BART.saveCurrentPosn();
                    
                    int verse = version.getVerseFromRef(listRef);
                    Verse vs = version.getVerseFromCache(verse);
                    // Book numbers in Verse are 1-based while version.book is 0-based, so book 1
                    // is book[0].
                    int bk_i = vs.bk - 1;
                    String bk = version.book[bk_i];
                    version.mainView.tryGoToRef(bk, vs.ch, vs.vs);
                    version.mainView.reDraw();
                    BART.BARTActivity.listIndex = position;
                    BART.lastSearchArg = textView.getText().toString();
                    BART.BARTActivity.bSetVerseListDrawerNeeded = true;
                    BART.returnToMainView();
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    listRefs.clear();	//Clear for the garbage collector
                    BART.debug("Chose item; exiting searchView");
                }
            });

            // Created before the text box and attached only for text searches below.
            wladapter = new AutoCompleteAdapter(ctx, android.R.layout.simple_dropdown_item_1line);
            textView = new AutoCompleteTextView(ctx);
            // An interface font from the version takes priority; otherwise, unless glyphs are
            // shown, the main view typeface is reused so typed text matches the displayed script.
            if (version.interfaceFont != null && version.interfaceFont.exists()) {
                Typeface tf = Typeface.createFromFile(version.interfaceFont);
                textView.setTypeface(tf);
            } else {
                if (!version.bDisplayGlyphs) { //if showing glyphs, take default font. If not showing, then use the font for the version
                    if (version.mainView.textStyle.mainTypeface != null) {
                        textView.setTypeface(version.mainView.textStyle.mainTypeface);	// set autocomplete to main view font
                    }
                }
            }
            textView.setTextSize(30);

            // Enter is consumed on key down so the box does not take it as input, and the search
            // runs on key up, once per press.
            textView.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int x, KeyEvent ke) {
                    if (ke.getAction() == KeyEvent.ACTION_DOWN) {
                        if (ke.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            return true;
                        }
                    } else if (ke.getAction() == KeyEvent.ACTION_UP) {
                        if (ke.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            clickedSearchButton();
                            return true;
                        }
                    }
                    return false;
                }
            });

            // Clearing bAllowAutocomplete first stops the setText below from starting another
            // autocomplete scan; the cursor is moved to the end before the search runs.
            textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                    bAllowAutocomplete = false;	//Prevent autocomplete from trying to build another word list
                    textView.setText(parent.getAdapter().getItem(pos).toString());
                    //Move insertion point to end of text
                    textView.setSelection(parent.getAdapter().getItem(pos).toString().length());
                    clickedSearchButton();
                }
            });

            // Gloss and root searches take their target from glossInx, so the box is disabled and
            // has no autocomplete.
            if (interLineToSearch == SEARCH_TEXT) {
                textView.setAdapter(wladapter);
            } else {
                textView.setEnabled(false);
            }
            textView.setBackgroundColor(Theme.colorBackground);
            textView.setTextColor(Theme.colorText);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Restores the last search text with the cursor at its end, so returning to search can
            // repeat or edit it.
            textView.setText(BART.lastSearchArg);
            textView.setSelection(textView.getText().length());
            textView.setGravity((version.bRTL ? Gravity.RIGHT: Gravity.LEFT));
            textView.setLayoutParams(lp);

            // The range button only appears for versions with references; book and no-reference
            // versions search everything.
            if (!(version.bBook || version.bNoRefs)) {
                rangeBtn = new Button(ctx);
                rangeBtn.setText(BART.searchRange);
                rangeBtn.setTextSize(16);
                rangeBtn.setBackgroundDrawable(Theme.makeNavButtonDrawable());
                rangeBtn.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
                rangeBtn.setMinHeight(50);
                rangeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        BART.debug("clicked rangeBtn, hiding softInput");
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                        BART.lastSearchArg = textView.getText().toString();
                        ((SearchView) BART.BARTActivity.currView).closeFiles();
                        BART.BARTActivity.currView = new SearchRangeSelector(ctx);
                        BART.BARTActivity.currentView = 9;
                    }
                });
                rangeBtn.setTextColor(Theme.colorNavigationBarButtonText);

                rangeBtn.setLayoutParams(buttonLP);
            }

            LinearLayout buttonLL = new LinearLayout(ctx);
            buttonLL.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
            buttonLL.setMinimumWidth(viewWidth);

            searchBtn = new Button(ctx);
            searchBtn.setBackgroundDrawable(Theme.makeNavButtonDrawable());
            searchBtn.setText("Search");
            searchBtn.setTextSize(16);
            searchBtn.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
            searchBtn.setMinHeight(50);
            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    clickedSearchButton();
                }
            });
            searchBtn.setTextColor(Theme.colorNavigationBarButtonText);

            searchBtn.setLayoutParams(buttonLP);

            buttonLL.setGravity(Gravity.CENTER_VERTICAL);
            buttonLL.setPadding(5, 5, 5, 5);
            buttonLL.addView(textView);
            if (!(version.bBook || version.bNoRefs)) {
                buttonLL.addView(rangeBtn);
            }
            buttonLL.addView(searchBtn);

            // The list container intercepts touches so a pinch resizes the list text. bScaleDone
            // is reset on each ACTION_DOWN, every event goes to the scale detector, and an
            // ACTION_UP that ends a pinch saves options and is consumed so the list does not take
            // the release as a tap.
            LinearLayout verseListLl = new LinearLayout(ctx) {

                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {

                    final int action = ev.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            bScaleDone = false;
                            break;
                        }
                    }
                    mScaleDetector.onTouchEvent(ev);
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            if (bScaleDone) {
                                bScaleDone = false;
                                BART.WriteOptions();
                                return true;
                            }
                            break;
                        }
                    }
                    return super.dispatchTouchEvent(ev);
                }
            };

            final Context vlCx = verseListLl.getContext();
            // Assigned before the layout is shown, so the detector exists by the time
            // dispatchTouchEvent first runs.
            mScaleDetector = new ScaleGestureDetector(vlCx, new ScaleListener());

            verseListLl.setBackgroundColor(Color.LTGRAY);
            verseListLl.setMinimumWidth(viewWidth);
            verseListLl.setGravity(Gravity.LEFT);
            verseListLl.setOrientation(LinearLayout.VERTICAL);

            TextView tv = new TextView(BART.BARTActivity);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setGravity(Gravity.LEFT);
            tv.setTextColor(Color.BLACK);
            tv.setHeight(20);
            tv.setText("Searching...");

            //Get input Manager to hide the keyboard, if it's up
            imm = (InputMethodManager) BART.BARTActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Bound to listRefs at first; onPostExecute later sets a new adapter over the task's
            // result list.
            listView.setAdapter(new DragNDropVerseListAdapter(ctx, listRefs, false));
            listView.setMinimumHeight(viewHeight - 50);
            listView.setBackgroundColor(Theme.colorBackground);
            listView.setCacheColorHint(Theme.colorBackground);
            listView.setFastScrollEnabled(true);
            listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT, 1));
            buttonLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            verseListLl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
            verseListLl.addView(buttonLL);

            // The extra row is added only for fonts with a diacritics mode; text searches get the
            // checkbox, other searches a label with the searched number.
            if (ignoreDiacriticsFont >= 0) {

                LinearLayout ignoreDiacriticsLl = new LinearLayout(ctx);
                ignoreDiacriticsLl.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
                ignoreDiacriticsLl.setMinimumWidth(viewWidth);
                ignoreDiacriticsLl.setGravity(Gravity.CENTER_VERTICAL);
                ignoreDiacriticsLl.setPadding(5, 5, 5, 5);

                //Checkbox to ignore diacritics
                if (interlinearLineToSearch == SEARCH_TEXT) {
                    CheckBox ignoreDiacriticsChk = new CheckBox(ctx);
                    ignoreDiacriticsChk.setText("Ignore Diacritics");
                    ignoreDiacriticsChk.setTextColor(Theme.colorTitleBarText);
                    ignoreDiacriticsChk.setChecked(BART.bIgnoreDiacritics);
                    ignoreDiacriticsChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                            // The option is stored globally, the word list files and prefix maps
                            // are reopened to match it, and the setting is saved.
                            BART.bIgnoreDiacritics = arg1;
                            createTwoCharMap();
                            BART.WriteOptions();
                        }
                    });
                    ignoreDiacriticsLl.addView(ignoreDiacriticsChk);
                } else {
                    TextView searchGlossLbl = new TextView(BART.BARTActivity);
                    searchGlossLbl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    searchGlossLbl.setGravity(Gravity.LEFT);
                    searchGlossLbl.setTextColor(Color.BLACK);
                    searchGlossLbl.setText("Search for Strongs Number " + glossInx);
                    ignoreDiacriticsLl.addView(searchGlossLbl);
                }

                verseListLl.addView(ignoreDiacriticsLl);
            }

            // '=' and '-' scale the list text by a factor of 1.1, so 1.0 becomes 1.1 and then
            // 1.21, kept between BART.minScaleFactor and BART.maxScaleFactor. Their key up events
            // are consumed as well, so no other handler sees either key.
            listView.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Zoom in and out listView font with the '=' and '-' keys
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_EQUALS;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_EQUALS: //Zoom in
                            BART.verseListScaleFactor *= 1.1;
                            BART.verseListScaleFactor = Math.max(BART.minScaleFactor, Math.min(BART.verseListScaleFactor, BART.maxScaleFactor));
                            BART.debug("SearchView scaleListener");
                            VerseListRow.setVerseListRowSizes(0);
                            listView.invalidateViews();
                            return true;
                        case KeyEvent.KEYCODE_MINUS: //Zoom out
                            BART.verseListScaleFactor /= 1.1;
                            BART.verseListScaleFactor = Math.max(BART.minScaleFactor, Math.min(BART.verseListScaleFactor, BART.maxScaleFactor));
                            BART.debug("SearchView scaleListener");
                            VerseListRow.setVerseListRowSizes(0);
                            listView.invalidateViews();
                            return true;
                    }
                    return false;
                }
            });

            verseListLl.addView(listView);

            BART.BARTActivity.setContentView(verseListLl);

            // The 200 ms delay lets the layout attach before the box takes focus and the keyboard
            // opens.
            if (textView.isEnabled()) {
                textView.postDelayed(new Runnable() {
                        public void run() {
                            textView.requestFocus();
                            imm.showSoftInput(textView, 0);	// show the keyboard
                        }
                    },
                    200);
            }

        } catch (IOException ex) {
            BART.debug("IOException " + ex.getMessage());
        }
    }

    /**
     * Reopens the word list files for the current diacritics setting and refills the prefix maps.
     * The stripped set is used only when its FirstStrippedTwoCharsPtr file exists in the version
     * folder or BART.root; otherwise the plain set is opened.
     */
    void createTwoCharMap() {
        try {
            RandomAccessFile wordFirstCharIndexFile = null;
            // Seeded with a single backslash so the first pair read always starts a new first
            // character in firstCharMap.
            String lastUniChar = "\\";
            if (wordListFile != null) {
                wordListFile.close();
            }
            if (wordListOfstFile != null) {
                wordListOfstFile.close();
            }
            if (strippedToConcFile != null) {
                strippedToConcFile.close();
                // Set to null after closing because checkWord treats a null strippedToConcFile as
                // a list whose index is already the concordance word number.
                strippedToConcFile = null;
            }
            if (BART.bIgnoreDiacritics) {
                if (new File(version.versionRoot, versionName + "FirstStrippedTwoCharsPtr").exists()) {
                    wordFirstCharIndexFile = openRandom(version.versionRoot, versionName + "FirstStrippedTwoCharsPtr", "r");
                    wordListFile = openRandom(version.versionRoot, versionName + "StrippedWordList", "r");
                    wordListOfstFile = openRandom(version.versionRoot, versionName + "StrippedWordListOfst", "r");
                    strippedToConcFile = openRandom(version.versionRoot, versionName + "StrippedToConc", "r");
                }
                else if (new File(BART.root, versionName + "FirstStrippedTwoCharsPtr").exists()) { //not in the version folder
                    wordFirstCharIndexFile = openRandom(BART.root, versionName + "FirstStrippedTwoCharsPtr", "r");
                    wordListFile = openRandom(BART.root, versionName + "StrippedWordList", "r");
                    wordListOfstFile = openRandom(BART.root, versionName + "StrippedWordListOfst", "r");
                    strippedToConcFile = openRandom(BART.root, versionName + "StrippedToConc", "r");
                }
                else {
                    wordFirstCharIndexFile = openRandom(version.versionRoot, versionName + "FirstTwoCharsPtr", "r");
                    wordListFile = openRandom(version.versionRoot, versionName + "WordList", "r");
                    wordListOfstFile = openRandom(version.versionRoot, versionName + "WordListOfst", "r");
                }
            }
            else {
                wordFirstCharIndexFile = openRandom(version.versionRoot, versionName + "FirstTwoCharsPtr", "r");
                wordListFile = openRandom(version.versionRoot, versionName + "WordList", "r");
                wordListOfstFile = openRandom(version.versionRoot, versionName + "WordListOfst", "r");
            }
            if (wordListFile != null) {
                strippedWordFileLen = (int) wordListFile.length();
            }
            if (wordFirstCharIndexFile != null) { //if it exists. It may not if version has no concordance
                int len = (int) wordFirstCharIndexFile.length();
                // The index file is a run of (readUTF string, 4-byte int) pairs, with readUTF's
                // 2-byte length prefix, ending at the end of the file or at a pair whose string is
                // two backslashes. Because pairs are in word-list order, the first pair for a new
                // first character gives that character's start: pairs "ab"→10, "ac"→25, "ba"→40
                // map a→10 and b→40.
                while (wordFirstCharIndexFile.getFilePointer() < len) {
                    String uniChar = wordFirstCharIndexFile.readUTF();
                    if ("\\\\".equals(uniChar)) {
                        break;
                    }
                    int index = wordFirstCharIndexFile.readInt();
                    firstTwoCharsMap.put(uniChar, index);
                    if (!uniChar.substring(0, 1).equals(lastUniChar)) {
                        firstCharMap.put(uniChar.substring(0, 1), index);
                        lastUniChar = uniChar.substring(0, 1);
                    }
                }
                wordFirstCharIndexFile.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(SearchView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A concordance counts as present if its Conc file is in the version folder or in BART.root,
     * the same two places the constructor looks.
     */
    public static boolean concordanceExists(Version version) {
        File testPtrFile = new File(version.versionRoot, version.version + "Conc");
        if (!testPtrFile.exists()) {
            testPtrFile = new File(BART.root, version.version + "Conc");
        }
        return (testPtrFile.exists());
    }

    /**
     * Asks for confirmation and, only on YES, starts a DownloadFile task for the version's
     * concordance archive; the task receives the location, the saved file name, a display label
     * and the kind of download.
     */
    public static void downloadConcordance(Context ctx, final Version version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("First search for " + version.version);
        builder.setMessage("Are you sure you want to download the search concordance for " + version.version + "?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BART.debug("Downloading concordance for " + version.version);
                String url = "http://downloads.example/BART/" + version.version + "Concordance.zip";
                DownloadFile dlFile = new DownloadFile();
                dlFile.versionName = version.version;
                dlFile.versionRoot = version.versionRoot;
                dlFile.version = version;
                String downloadedFileName = version.version + "Concordance.zip";
                dlFile.execute(url, downloadedFileName, version.version + " concordance", "concordance");	// Do it if they click YES
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alrt = builder.create();
        alrt.show();
        BART.setDialogButtonLayout(alrt);
    }

    /**
     * Runs on the thread that made the Handler, 100 ms later. A running autocomplete scan is
     * cancelled first so the full search can start through buildList.
     */
    public void doSearchAfterInit() {
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (textView != null) {
                    if (bSearchingConcordance) {
                        cancelCurrentSearchAndWait();
                    }
                    clickedSearchButton();
                }
            }
        }, 100);
    }

    /**
     * Called before leaving the search screen. The stripped map is closed only while one is
     * open.
     */
    public void closeFiles() {
        try {
            newWindowsConcOfstRAF.close();
            newWindowsConcRAF.close();
            wordPtrFile.close();
            wordOfstFile.close();
            wordFile.close();
            wordListFile.close();
            wordListOfstFile.close();
            if (strippedToConcFile != null) {
                strippedToConcFile.close();
                strippedToConcFile = null;
            }
        } catch (IOException ex) {
            BART.debug("Couldn't close concordance files");
        }
    }

    /**
     * Safely open a file.
     *
     * @param root folder holding the file
     * @param fileName name of the file
     * @param mode RandomAccessFile mode
     * @return the opened file, or null if it doesn't exist or can't be opened
     */
    RandomAccessFile openRandom(File root, String fileName, String mode) {
        RandomAccessFile result = null;

        try {
            File randomFile = new File(root, fileName);
            // A missing file is logged and gives null instead of an exception, which lets callers
            // try BART.root next.
            if (randomFile.exists()) {
                result = new RandomAccessFile(randomFile, mode);
            } else {
                BART.debug("Cannot find file \"" + fileName + "\"");
            }
        } catch (IOException ex) {
            BART.debug("SearchView openRandom", "IOException: in OpenRandom(" + fileName + ") " + ex.getMessage(), Level.WARNING);
        }
        return result;
    }

    /**
     * Whitespace-only text is not rejected here; it reaches checkWord, which reports it as an
     * invalid argument. searchBtn stays disabled until onPostExecute.
     */
    public void clickedSearchButton() {
        BART.debug("clickedSearchButton srchWord=" + textView.getText().toString() + ", hiding softInput");
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);	//Hide keyboard

        if (!"".equals(textView.getText().toString())) { // Nothing to search for if empty
            searchBtn.setEnabled(false);
            BART.lastSearchArg = textView.getText().toString();	// save last search text
            BART.debug("Searching for \"" + textView.getText().toString() + "\"");
            buildList(true);
        }
    }

    public void buildList(Boolean bForceSearch) { //bForceSearch means a new search is requested
        // A forced search always proceeds; otherwise only a stored non-empty Search list leads to
        // a list rebuild.
        if (bForceSearch || (BART.tagList.get("Search") != null && !BART.tagList.get("Search").isEmpty())) { //new search, or a previous search list exists

            // A request that arrives while a list task is running is dropped. A running
            // autocomplete scan is cancelled and waited for instead, so only one scan reads the
            // shared files.
            if (bSearchingConcordance) {
                if (bListTaskRunning) {
                    return;
                }
                // Cancel currently running autocomplete search
                cancelCurrentSearchAndWait();
            }
            // All three flags are set on the calling thread before execute, so an autocomplete
            // filter that starts meanwhile sees a search in progress.
            bSearchingConcordance = true;
            bListTaskRunning = true;
            bAllowAutocomplete = false;
            BART.debug("buildList new UpdateListTask");
            UpdateListTask runUpdateList = new UpdateListTask();
            BART.debug("buildList.execute(" + bForceSearch + ")");
            runUpdateList.execute(bForceSearch);
            BART.debug("buildList exit");
        }
    }

    /**
     * Normalises text so search words and word-list entries compare alike. With
     * BART.bIgnoreDiacritics set, the font's mark characters are removed, or for Greek, accented
     * vowels become base letters after lower-casing. Without it, Arabic is left as is, Hebrew
     * loses only trailing punctuation, and all other text is lower-cased.
     */
    String stripDiacritics(String original) {
        String str;
        if (BART.bIgnoreDiacritics) {
            switch (ignoreDiacriticsFont) {
            case IGNORING_NOORI:
                //Suppress Arabic vowels and marks
                final String nooriDiacritics = "[\u064E\u0650\u064F\u0614\u0651\u064B\u064C\u064D\u0652\u0653\u0654\u0655\u0656\u0657\u0658\u0659\u065A\u065B\u065C\u065D\u065E]";
                str = original.replaceAll(nooriDiacritics, "");
                break;
            case IGNORING_AWAMI:
                //Suppress Arabic vowels and marks
                final String awamiDiacritics = "[\u064E\u0650\u064F\u0614\u0651\u064B\u064C\u064D\u0652\u0653\u0654\u0655\u0656\u0657\u0658\u0659\u065A\u065B\u065C\u065D\u065E]";
                str = original.replaceAll(awamiDiacritics, "");
                break;
            case IGNORING_EZRA:
                //	EzraSIL Hebrew accents and marks
                final String hebrewAccentsAndMarks = "[\u0591-\u05AF\u05B0-\u05BD]";
                // After the marks are removed, a run of the listed punctuation at the very end of
                // the word is dropped as well.
                str = original.replaceAll(hebrewAccentsAndMarks, "").replaceAll("[\u05C3\u05BE\u05C0]*$", "");
                break;
            case IGNORING_LATEEF:
                //Suppress Arabic vowels
                final String arabicVowels = "[\u064E\u0650\u064F\u0614\u0651\u064B\u064C\u064D\u0652\u0653\u0654\u0655\u0656\u0657\u0658\u0659\u065A\u065B\u065C\u065D\u065E]";
                str = original.replaceAll(arabicVowels, "");
                break;
            case IGNORING_BHOORAL:
                //Suppress Arabic vowels
                final String arabicDiacritics = "[\u064E\u0650\u064F\u0614\u0651\u064B\u064C\u064D\u0652\u0653\u0654\u0655\u0656\u0657\u0658\u0659\u065A\u065B\u065C\u065D\u065E]";
                str = original.replaceAll(arabicDiacritics, "");
                break;
            case IGNORING_SCHEHERAZADE:
                //Suppress Arabic vowels
                final String scheherazadeArabicDiacritics = "[\u064E\u0650\u064F\u0614\u0651\u064B\u064C\u064D\u0652\u0653\u0654\u0655\u0656\u0657\u0658\u0659\u065A\u065B\u065C\u065D\u065E]";
                str = original.replaceAll(scheherazadeArabicDiacritics, "");
                break;
            case IGNORING_GALATIA:
                //Replace Greek letters with accents with base letter
                str = original.toLowerCase().
                        replaceAll("[\u1f01\u03ac\u1f70\u1f00\u1fb3\u1f04\u1fb6\u1f05\u1fb7\u1f03\u1f84\u1f06\u1f02\u1f85\u1fb4]", "\u03b1").
                        replaceAll("[\u03ad\u1f72\u1f10\u1f14\u1f11\u1f15\u1f13]", "\u03b5").
                        replaceAll("[\u03af\u1f31\u1f76\u1f30\u1fd6\u1f36\u1f34\u03ca\u1f35\u0390\u1f37\u1f33\u1fd2]", "\u03b9").
                        replaceAll("[\u1f78\u03cc\u1f41\u1f45\u1f40\u1f44\u1f43\u1f42]", "\u03bf").
                        replaceAll("[\u03cd\u1f7a\u1f50\u1fe6\u1f56\u1f55\u1f57\u1f51\u03cb\u03b0\u1f54\u1f52\u1f53\u1fe2]", "\u03c5").
                        replaceAll("[\u1ff4\u1ff6\u1fa7\u1ff7\u1f7c\u1f65\u1ff3\u03ce\u1f66\u1f64\u1f60\u1fa0\u1f61\u1f67\u1f62]", "\u03c9").
                        replaceAll("[\u03ae\u1f74\u1fc7\u1f22\u1fc6\u1f25\u1f21\u1f20\u1fc3\u1f26\u1f23\u1f97\u1f24\u1f96\u1f90\u1fc4\u1f94\u1f27\u1f91]", "\u03b7").
                        replaceAll("[\u1fe5]", "\u03c1").
                        replaceAll("[\u03c2]", "\u03c3").
                        replaceAll("[\u0301\u1fbd\u203f\u00a6t']", ""); //single quote used as diacritic
                break;
            default:
                str = original.toLowerCase();
                break;
            }
        } else {
            switch (ignoreDiacriticsFont) {
            case IGNORING_NOORI:
            case IGNORING_AWAMI:
            case IGNORING_LATEEF:
            case IGNORING_BHOORAL:
            case IGNORING_SCHEHERAZADE:
                //leave Arabic as it is
                str = original;
                break;
            case IGNORING_EZRA:
                //	Drop trailing Hebrew punctuation
                str = original.replaceAll("[\u05C3\u05BE\u05C0]*$", "");
                break;
            case IGNORING_GALATIA:
                //lower-case all and return
                str = original.toLowerCase();
                break;
            default:
                str = original.toLowerCase();
                break;
            }
        }
        return str;
    }

    /**
     * Runs on the caller's thread and polls every 50 ms; it only returns once the running scan
     * sees the flag and its owner clears bSearchingConcordance. The flag is reset afterwards so
     * the next scan is not cancelled at once.
     */
    void cancelCurrentSearchAndWait() {
        BART.debug("Cancelling search in progress");
        bCancelCheckWord = true;
        while (bSearchingConcordance) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                BART.debug("Failed sleep");
            }
        }
        bCancelCheckWord = false;
        BART.debug("Cancelled search in progress");
    }

    /**
     * Only log the factor; the list's pinch handling is done by ScaleListener.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        BART.debug("onScale " + detector.getScaleFactor());
        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        BART.debug("onscalebegin " + detector.getScaleFactor());
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        BART.debug("onScaleEnd " + detector.getScaleFactor());
    }

    /**
     * Finds matches for a search text. Each word is exact or a prefix match; a phrase is matched
     * by scanning the concordance of its rarest word and checking the neighbouring words in the
     * word pointer file. With bAutoComplete the list holds distinct word or phrase strings,
     * otherwise packed Integers (verse << 8 | word offset) pointing at the phrase's first word.
     * Scans stop early on bCancelCheckWord or when maxListSize is reached.
     */
    ArrayList checkWord(final String searchText, boolean bAutoComplete) {
        Long startTime = System.currentTimeMillis();
        String searchVerse;
        String strippedWord;
        int concIndex, concEndIndex;
        int firstWordInx = 0;
        int wordListIndex, refCount;
        int minRefCount = 999999;
        // The HEB version stores word numbers in 3 bytes, which changes the pointer record size
        // and how word numbers are read.
        boolean bHebrewOnly = "HEB".equals(version.version);	//HEB uses three-byte word numbers
        ArrayList foundVerses = new ArrayList<Integer>();
        // Runs of whitespace collapse to one space and one leading space is dropped: "  in   the "
        // becomes "in the ".
        searchVerse = searchText.replaceAll("\\s+", " ").
                replaceAll("^\\s", "");
        // split drops trailing empty strings, so "in the " gives two words; the trailing space is
        // detected through searchVerse below instead.
        String[] words = searchVerse.toLowerCase().split(" ");
        final int nbrSearchWords = words.length;
        final boolean wordWild[] = new boolean[nbrSearchWords];
        int nbrWilds = 0;

        //Refuse a search of only wild-card characters
        boolean bAllWild = true;
        for (int i = 0; i < words.length; i++) {
            if (!"*".equals(words[i])) {
                bAllWild = false;
                break;
            }
        }
        if (bAllWild) {
            BART.msg("Cannot search for just wild-card character");
            return foundVerses;
        }
        //Strip off "*" for partial matches
        //The last word is a partial match unless followed by a space
        for (int i = 0; i < words.length; i++) {
            wordWild[i] = false;
            // The last word is a prefix match unless a space follows it: "lov" matches "love" and
            // "loved", while "lov " matches only "lov".
            if (i == (words.length - 1) && !searchVerse.endsWith(" ")) {
                wordWild[i] = true;
            }
            if (words[i].endsWith("*")) {
                words[i] = words[i].substring(0, (words[i].length() - 1));
                wordWild[i] = true;
            }
            if (wordWild[i]) {
                nbrWilds++;
            }
        }
        //For a phrase, better to start with the word with the fewest references
        if (words.length != 1) {
            //step through each search word getting its reference count
            //take the one with the smallest reference count
            try {
                for (int i = 0; i < words.length; i++) {
                    if (BART.bDebugInfo) {
                        BART.debug("Contraint word " + i + " \"" + words[i] + "\" wild=" + wordWild[i]);
                    }
                    wordListIndex = -1;
                    refCount = 0;
                    if ("".equals(words[i])) {
                        continue;
                    }
                    // A one-character word can only use firstCharMap; longer words start from
                    // their two-character prefix. A word whose prefix is not in either map keeps a
                    // count of 0.
                    if (words[i].length() == 1) {
                        //find index into words with first letter (utf8)
                        if (firstCharMap.containsKey(words[i].substring(0, 1))) {
                            wordListIndex = firstCharMap.get(words[i].substring(0, 1));
                        }
                    } else {
                        if (firstTwoCharsMap.containsKey(words[i].substring(0, 2))) {
                            wordListIndex = firstTwoCharsMap.get(words[i].substring(0, 2));
                        }
                    }
                    if (wordListIndex >= 0) {
                        // Offsets are 4 bytes each, so word index 10 reads its offset at byte 40
                        // and then jumps to that position in wordListFile.
                        wordListOfstFile.seek(wordListIndex * 4);
                        wordListFile.seek(wordListOfstFile.readInt());

                        if (BART.bDebugInfo) {
                            BART.debug("\nfinding LRU - wordListFile at " + wordListFile.getFilePointer() + " index=" + wordListIndex);
                        }
                        int nbrFoundForWord = 0;
                        String foundWord = words[i];
                        // The list is sorted, so the scan ends at the first entry whose prefix
                        // differs from the search word's.
                        while (wordListFile.getFilePointer() < strippedWordFileLen) {
                            strippedWord = stripDiacritics(wordListFile.readUTF());
                            // stop if we are past any alphabetized words matching the searchtext
                            //Check either first two chars or whole word if only one
                            if (words[i].length() == 1) {
                                if (!strippedWord.startsWith(words[i])) {
                                    break;
                                }
                            } else {
                                if (!strippedWord.startsWith(words[i].substring(0, 2))) {
                                    break;
                                }
                            }
                            //Look for wildcard match or exact match
                            if ((wordWild[i] && strippedWord.startsWith(words[i]))
                                    || strippedWord.equals(words[i])) {
                                //Find how many references there are for this word
                                int xlatWordNbr;
                                // The stripped word list is numbered differently from the
                                // concordance; StrippedToConc gives the concordance word number
                                // for each stripped index.
                                if (strippedToConcFile != null) {
                                    strippedToConcFile.seek(wordListIndex * 4);
                                    xlatWordNbr = strippedToConcFile.readInt();
                                    BART.debug("Translating word " + wordListIndex + " to " + xlatWordNbr);
                                }
                                else {
                                    xlatWordNbr = wordListIndex;
                                }
                                // Consecutive ints in the offset file give the start of this
                                // word's entries and the start of the next word's, so starts of
                                // 100 and 107 mean 7 references.
                                newWindowsConcOfstRAF.seek(xlatWordNbr * 4);
                                concIndex = newWindowsConcOfstRAF.readInt();
                                concEndIndex = newWindowsConcOfstRAF.readInt();	// next item is start of next
                                if (BART.bDebugInfo) {
                                    BART.debug("\nsearching concordance - word " + xlatWordNbr + " \"" + strippedWord + "\" nbrWords=" + (concEndIndex - concIndex));
                                }
                                refCount += (concEndIndex - concIndex);
                                nbrFoundForWord++;
                                foundWord = strippedWord;
                            } else {
                                // Matching entries are contiguous, so once at least one has
                                // matched, the first non-matching entry ends the scan.
                                if (nbrFoundForWord > 0) {
                                    break;
                                }
                            }
                            wordListIndex++;
                        }
                        // A prefix that matches exactly one word form is treated as that word,
                        // which lets phrase checks compare it exactly.
                        if (wordWild[i] && (nbrFoundForWord == 1)) { //If partial match returns just one, treat it as normal word
                            wordWild[i] = false;
                            words[i] = foundWord;
                        }
                    }
                    if (BART.bDebugInfo) {
                        BART.debug("Word " + i + " \"" + words[i] + "\" has " + refCount + " references");
                    }
                    if (refCount < minRefCount) {
                        if (BART.bDebugInfo) {
                            BART.debug("Word " + i + " \"" + words[i] + "\" has the least references so far");
                        }
                        minRefCount = refCount;
                        firstWordInx = i;
                    }
                }
            } catch (IOException ex) {
                BART.debug("IOException in search for first word - " + ex.getMessage());
            }
        }

        // For a single word no counting is done and the pivot stays at index 0.
        BART.debug("Word " + firstWordInx + " \"" + words[firstWordInx] + "\" has the least number of references");

        try {

            //Autocomplete can stop at the first phrase found unless a word other than the first searched is wild
            boolean bStopAfterFirst = false;
            if (nbrWilds < 1) {
                bStopAfterFirst = true;
            } else if (nbrWilds == 1) {
                if (wordWild[firstWordInx]) {
                    bStopAfterFirst = true;
                }
            }
            // An empty pivot comes from whitespace-only input, where the text reduces to "" and
            // splits into one empty word; this is reported as an invalid argument on the UI
            // thread.
            if (words[firstWordInx].length() < 1) {
                BART.debug("checkWord", "Word " + firstWordInx + " of search argument is empty in " + searchVerse, Level.INFO);
                BART.BARTActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BART.alert("Search", "Invalid search argument");
                    }
                });
                return foundVerses;
            } else {
                //find index into words with first letter (utf8)
                String uniChar = words[firstWordInx].substring(0, 1);	//first letter
                // A backslash is appended so that substring(0, 2) cannot fail; a one-character
                // word takes the firstCharMap branch anyway.
                String twoChars = (words[firstWordInx] + "\\").substring(0, 2);
                if (words[firstWordInx].length() == 1) {
                    if (!firstCharMap.containsKey(uniChar)) {
                        BART.debug("checkWord", "Couldn't find first char " + uniChar + " in firstCharMap", Level.INFO);
                        return foundVerses;
                    } else {
                        wordListIndex = firstCharMap.get(uniChar);
                    }
                } else {
                    if (firstTwoCharsMap.containsKey(twoChars)) {
                        wordListIndex = firstTwoCharsMap.get(twoChars);
                    } else {
                        BART.debug("checkWord", "Couldn't find first two chars " + twoChars + " in firstTwoCharsMap", Level.INFO);
                        return foundVerses;
                    }
                }
                if (wordListIndex >= 0) {
                    wordListOfstFile.seek(wordListIndex * 4);
                    wordListFile.seek(wordListOfstFile.readInt());
                    if (BART.bDebugInfo) {
                        BART.debug("\nsearching concordance - wordListFile at " + wordListFile.getFilePointer() + " index=" + wordListIndex);
                    }
                    while (wordListFile.getFilePointer() < strippedWordFileLen) { //check all forms
                        if (bCancelCheckWord) { //something has changed char in edit box
                            break;
                        }
                        String word = wordListFile.readUTF();
                        // For Hebrew, trailing punctuation and spaces are trimmed from the list
                        // entry so it compares like a search word.
                        if (ignoreDiacriticsFont == IGNORING_EZRA) {
                            word = word.replaceAll("[\u05C3\u05BE\u05C0 ]*$", "");
                        }
                        strippedWord = stripDiacritics(word);
                        if (BART.bDebugInfo) {
                            BART.debug("\nsearching concordance - word \"" + strippedWord + "\"");
                        }
                        // stop if we are past any alphabetized words matching the searchtext
                        if (BART.bIgnoreDiacritics && diacriticsAreSeparateChars) {
                            //If ignoring diacritics, Arabic has to be exact match on first char to get here
                            if (!strippedWord.startsWith(uniChar)) {
                                if (BART.bDebugInfo) {
                                    BART.debug("SearchView checkWord", "2 dropped off " + strippedWord + " " + words[firstWordInx], Level.INFO);
                                }
                                break;
                            }
                        } else {
                            //Check either first two chars or whole word if only one
                            if (words[firstWordInx].length() == 1) {
                                if (!strippedWord.startsWith(uniChar)) {
                                    if (BART.bDebugInfo) {
                                        BART.debug("SearchView checkWord", "2 dropped off " + strippedWord + " " + words[firstWordInx], Level.INFO);
                                    }
                                    break;
                                }
                            } else {
                                if (!strippedWord.startsWith(twoChars)) {
                                    if (BART.bDebugInfo) {
                                        BART.debug("SearchView checkWord", "2 dropped off " + strippedWord + " " + words[firstWordInx], Level.INFO);
                                    }
                                    break;
                                }
                            }
                        }
                        if ((wordWild[firstWordInx] && strippedWord.startsWith(words[firstWordInx])) || strippedWord.equals(words[firstWordInx])) {

                            // A single word over all books needs no verse data, so autocomplete
                            // takes the word form straight from the list and moves to the next
                            // entry.
                            if (nbrSearchWords == 1 && bAutoComplete) {
                                // A single word over all books only needs the word list
                                if ("All".equals(BART.searchRange)) {
                                    foundVerses.add(word);
                                    if (foundVerses.size() >= maxListSize) {
                                        bCancelCheckWord = true;
                                    }
                                    wordListIndex++;
                                    continue;
                                }
                            }

                            //At least one reference - go through all the verse IDs
                            int nbrFound = 0;
                            int xlatWordNbr;
                            if (strippedToConcFile != null) {
                                strippedToConcFile.seek(wordListIndex * 4);
                                xlatWordNbr = strippedToConcFile.readInt();
                                BART.debug("Translating word " + wordListIndex + " to " + xlatWordNbr);
                            }
                            else {
                                xlatWordNbr = wordListIndex;
                            }
                            newWindowsConcOfstRAF.seek(xlatWordNbr * 4);
                            concIndex = newWindowsConcOfstRAF.readInt();
                            concEndIndex = newWindowsConcOfstRAF.readInt();	// next item is start of next
                            nbrFound = concEndIndex - concIndex; // a delta is easier to use
                            if (BART.bDebugInfo) {
                                BART.debug("\nsearching concordance - word " + xlatWordNbr + " \"" + strippedWord + "\" nbrWords=" + nbrFound);
                            }
                            // Each entry of this word form is examined in concordance order.
                            for (int i = 0; i < nbrFound; i++) {
                                if (bCancelCheckWord) { //need to abort
                                    break;
                                }
                                //Each concordance entry is the verse number and the word offset in the verse
                                newWindowsConcRAF.seek((concIndex + i) * 4);
                                int concNbr = newWindowsConcRAF.readInt();
                                int verseNbr = concNbr >> 8;
                                int poetryLineOffset = (concNbr & 0x000000FF);
                                // An entry past the version's verse count ends the scan for this
                                // word form.
                                if (verseNbr >= version.nbrVerses) {
                                    if (BART.bDebugInfo) {
                                        BART.debug("verse > nbrverses 2");
                                    }
                                    break;
                                }
                                Verse newVerse = new Verse(version, verseNbr);
                                // Book numbers below 40 are OT and 40 or above are NT; any other
                                // range value must equal the book name. With range "OT", a hit in
                                // book 45 fails both tests and is skipped.
                                if (!version.bBook) {
                                    //Allowed to search all, old testament, new testament or one book
                                    if (!("All".equals(BART.searchRange)
                                            || ("OT".equals(BART.searchRange) && newVerse.bk < 40)
                                            || ("NT".equals(BART.searchRange) && newVerse.bk > 39))) {
                                        if (!BART.searchRange.equals(version.book[newVerse.bk - 1])) {
                                            continue;	// keep looking
                                        }
                                    }
                                }
                                // Absolute word position of the hit in the word pointer file.
                                int thisWordNbr = newVerse.firstWd + poetryLineOffset;

                                String sEntry;
                                // An out-of-range book number throws here; the error is shown on
                                // the UI thread and the entry is still processed under a
                                // placeholder reference.
                                try {
                                    sEntry = version.book[newVerse.bk - 1] + " " + newVerse.ch + ":" + newVerse.vs;
                                } catch (Throwable t) {
                                    if (BART.bDebugInfo) {
                                        BART.debug("Error: invalid reference");
                                        BART.debug("Error: invalid reference " + newVerse.bk + " " + newVerse.ch + ":" + newVerse.vs);
                                    }
                                    final short fBk = newVerse.bk;
                                    final short fCh = newVerse.ch;
                                    final short fVs = newVerse.vs;
                                    BART.BARTActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            BART.alert("Search", "Error: invalid reference " + fBk + " " + fCh + ":" + fVs);
                                        }
                                    });
                                    sEntry = "Invalid ref";
                                }

                                if (nbrSearchWords != 1) {
                                    if (strippedWord == null) {
                                        if (BART.bDebugInfo) {
                                            BART.debug("Error in checkWord, strippedWord=null");
                                        }
                                    }
                                    // Collects the matched text of each slot so a completed phrase
                                    // can be joined into one autocomplete string; the pivot slot
                                    // holds its stripped list form.
                                    String[] phraseWords = new String[nbrSearchWords];
                                    phraseWords[firstWordInx] = stripDiacritics(word);
                                    //Step back to the word that should match the first search word
                                    int wordsBefore = firstWordInx;
                                    int curInx = thisWordNbr;
                                    while (wordsBefore > 0 && curInx > 0) {
                                        curInx--;
                                        // Record size is the word number width (2, or 3 for HEB),
                                        // the same width again when the version has glosses, plus
                                        // 4 bytes: 2 + 2 + 4 = 8 bytes with glosses, so position
                                        // 100 is at byte 800.
                                        wordPtrFile.seek(curInx * ((bHebrewOnly ? 3 : 2) + (version.bHasGloss ? (bHebrewOnly ? 3 : 2) : 0) + 4));
                                        int curWordInx;
                                        if (bHebrewOnly) {
                                            // A 3-byte number is the high byte shifted left 16
                                            // plus a 2-byte value, so bytes 0x01 and 0x0002 give
                                            // 65538.
                                            curWordInx = (wordPtrFile.readUnsignedByte() << 16) + wordPtrFile.readUnsignedShort();
                                        } else {
                                            curWordInx = wordPtrFile.readUnsignedShort();
                                        }
                                        if (curWordInx >= 65532 && !bHebrewOnly) {
                                            continue;
                                        }
                                        if (!version.getStrippedWord(curWordInx).startsWith("\\")) {	// punctuation doesn't count as a word
                                            wordsBefore--;
                                        }
                                    }
                                    //Compare the following words with the search words
                                    int phraseInx = 0;
                                    // Compares each search word with the next real word in the
                                    // text. The pivot slot is not read again, and skipped
                                    // positions do not use up a search word.
                                    while (phraseInx < nbrSearchWords) {
                                        if (bCancelCheckWord) {
                                            break;
                                        }
                                        if (phraseInx != firstWordInx) {
                                            wordPtrFile.seek(curInx * ((bHebrewOnly ? 3 : 2) + (version.bHasGloss ? (bHebrewOnly ? 3 : 2) : 0) + 4));
                                            int curWordInx;
                                            if (bHebrewOnly) {
                                                curWordInx = (wordPtrFile.readUnsignedByte() << 16) + wordPtrFile.readUnsignedShort();
                                            } else {
                                                curWordInx = wordPtrFile.readUnsignedShort();
                                            }
                                            if (curWordInx >= 65532 && !bHebrewOnly) {
                                                curInx++;	// skip without using up a search word
                                                continue;
                                            }
                                            BART.debug("thisWordNbr=" + thisWordNbr + " phraseInx=" + phraseInx + " curInx=" + curInx + " curWordInx=" + curWordInx);
                                            if (version.getStrippedWord(curWordInx).startsWith("\\")) {	// punctuation
                                                curInx++;
                                                continue;
                                            }
                                            String curWord;
                                            // Without glyph display the word text comes from the
                                            // word and offset files; otherwise the version
                                            // supplies the stripped word.
                                            if (!version.bDisplayGlyphs) {
                                                wordOfstFile.seek(curWordInx * 4);
                                                int wordOfst = wordOfstFile.readInt();
                                                wordFile.seek(wordOfst);
                                                curWord = wordFile.readUTF();
                                            } else {
                                                curWord = version.getStrippedWord(curWordInx);
                                            }
                                            // Quotes, brackets, punctuation and spaces are removed
                                            // and the word is lower-cased, so a text word "Light,"
                                            // compares equal to "light".
                                            String lowerWord = curWord.replaceAll("[.,!?\"'\u201c\u201d\u2018\u2019:;()\\[\\] ]*", "").toLowerCase();
                                            String strippedCurWord = stripDiacritics(lowerWord);
                                            if (BART.bDebugInfo) {
                                                BART.debug("Comparing \"" + strippedCurWord + "\" with \"" + words[phraseInx] + "\" " + (wordWild[phraseInx] ? "wild " : "not wild ") + " at " + sEntry);
                                            }
                                            // A mismatch ends the phrase check for this occurrence
                                            // and nothing is added.
                                            if (!((wordWild[phraseInx] && strippedCurWord.startsWith(words[phraseInx]))
                                                    || strippedCurWord.equals(words[phraseInx]))) {
                                                if (BART.bDebugInfo) {
                                                    BART.debug("Not found");
                                                }
                                                break;
                                            }
                                            if (BART.bDebugInfo) {
                                                BART.debug("Matched");
                                            }
                                            // Wild slots keep the text actually found, so
                                            // autocomplete offers the completed word instead of
                                            // the typed prefix.
                                            if (wordWild[phraseInx]) {
                                                phraseWords[phraseInx] = stripDiacritics(lowerWord);
                                            } else {
                                                phraseWords[phraseInx] = words[phraseInx];
                                            }
                                            //Phrase is complete at the last search word, or the one before it when the first searched word is last
                                            if (phraseInx >= nbrSearchWords - 1
                                                    || (phraseInx >= nbrSearchWords - 2 && firstWordInx == nbrSearchWords - 1)) {
                                                // Arrays.toString gives "[in, the]", which becomes
                                                // "in the".
                                                String phrase = Arrays.toString(phraseWords).replace(", ", " ").replaceAll("[\\[\\]]", "");
                                                if (bAutoComplete) {
                                                    if (foundVerses.contains(phrase)) {
                                                        if (BART.bDebugInfo) {
                                                            BART.debug("***** Phrase found \"" + phrase + "\" at occurrence " + i + " of " + nbrFound + " - not adding - already exists");
                                                        }
                                                    } else if (foundVerses.size() < maxListSize) {
                                                        if (BART.bDebugInfo) {
                                                            BART.debug("***** Phrase found \"" + phrase + "\" at occurrence " + i + " of " + nbrFound + " - adding");
                                                        }
                                                        foundVerses.add(phrase);
                                                        if (foundVerses.size() >= maxListSize) {
                                                            bCancelCheckWord = true;
                                                        }
                                                    } else {
                                                        if (BART.bDebugInfo) {
                                                            BART.debug("***** Phrase found \"" + phrase + "\" at occurrence " + i + " of " + nbrFound + " - not adding - past list limit");
                                                        }
                                                    }
                                                    if (bStopAfterFirst) {
                                                        if (BART.bDebugInfo) {
                                                            BART.debug("***** Breaking out of loop");
                                                        }
                                                        // Setting i to nbrFound also ends the outer loop
                                                        // over this form's entries.
                                                        i = nbrFound;
                                                        break;		//just the last word and time to quit
                                                    }
                                                } else {
                                                    //convert concNbr so that it refers to the first word of the phrase
                                                    int lineOffset = concNbr & 0x000000FF;
                                                    if (lineOffset < firstWordInx) {
                                                        //Phrase starts in the previous verse
                                                        int prevVerse = (concNbr >> 8) - 1;
                                                        Verse v = version.getVerseFromCache(prevVerse);
                                                        concNbr = (v.lastWd - v.firstWd + lineOffset - firstWordInx) | (prevVerse << 8);
                                                    } else {
                                                        concNbr = concNbr - firstWordInx;
                                                    }
                                                    if (foundVerses.size() < maxListSize) {
                                                        if (BART.bDebugInfo) {
                                                            BART.debug("***** Phrase found \"" + phrase + "\" at occurrence " + i + " of " + nbrFound + " - adding");
                                                        }
                                                        foundVerses.add(Integer.valueOf(concNbr));
                                                        if (foundVerses.size() >= maxListSize) {
                                                            bCancelCheckWord = true;
                                                        }
                                                    } else {
                                                        if (BART.bDebugInfo) {
                                                            BART.debug("***** Phrase found \"" + phrase + "\" at occurrence " + i + " of " + nbrFound + " - not adding - past list limit");
                                                        }
                                                        // At the cap, the remaining entries of this form are
                                                        // skipped.
                                                        i = nbrFound;
                                                    }
                                                }
                                            }
                                        }
                                        phraseInx++;
                                        curInx++;
                                    }
                                } else {
                                    // A single word adds each distinct word form for autocomplete,
                                    // or each concordance entry for a search; firstWordInx is 0
                                    // here, so the entry is unchanged.
                                    if (bAutoComplete) {
                                        if (!foundVerses.contains(word)) {
                                            foundVerses.add(word);
                                            if (foundVerses.size() >= maxListSize) {
                                                bCancelCheckWord = true;
                                            }
                                        }
                                    } else {
                                        foundVerses.add(Integer.valueOf(concNbr - firstWordInx));
                                        if (foundVerses.size() >= maxListSize) {
                                            bCancelCheckWord = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Entries are read in order, so the index tracks the entry just read for
                        // the next offset and StrippedToConc lookups.
                        wordListIndex++;
                    }
                }
            }
        } catch (IOException ex) {
            BART.debug("IOException in search - " + ex.getMessage());
        }

        // Clearing here means a stop caused by the cap or a cancel does not carry over into the
        // next search.
        if (bCancelCheckWord) {
            bCancelCheckWord = false;
            BART.debug("Cancelled search in progress");
        }
        if (BART.bDebugInfo) {
            BART.debug("exiting checkWord, " + foundVerses.size() + " found; " + (System.currentTimeMillis() - startTime) + " ms");
        }
        return foundVerses;
    }

    /**
     * Reapplies row sizes and redraws the current rows without searching again.
     */
    public void rebuildList() {
        BART.debug("SearchView rebuildList");
        VerseListRow.setVerseListRowSizes(0);
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Dropdown adapter for the text box. mData is what the dropdown shows; results is the latest
     * list built by checkWord on the filter thread.
     */
    public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

        private ArrayList<String> mData;
        private ArrayList<String> results;

        public AutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mData = new ArrayList<String>();
            results = new ArrayList<String>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView v;
            if (convertView == null) {
                v = new TextView(ctx);
            } else {
                v = (TextView) convertView;
            }

            // The typeface is chosen again for each row: the interface font, or unless glyphs are
            // shown, the version font file when one is named.
            if (version.interfaceFont != null && version.interfaceFont.exists()) {
                Typeface tf = Typeface.createFromFile(version.interfaceFont);
                v.setTypeface(tf);
            } else {
                if (!version.bDisplayGlyphs && !"".equals(version.fontFileName)) { //if showing glyphs, take default font. If not showing, then use the font for the version
                    v.setTypeface(Typeface.createFromFile(new File(version.versionRoot, version.fontFileName)));
                }
            }
            v.setTextSize(30);
            v.setTextColor(Theme.colorText);
            v.setBackgroundColor(Theme.colorBackground);

            // An out-of-range or null entry shows as empty text.
            v.setText((mData != null && position < mData.size() && mData.get(position) != null) ? mData.get(position).toString() : "");

            return v;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        try {
                            if (bAllowAutocomplete) {
                                if (bSearchingConcordance) {
                                    cancelCurrentSearchAndWait();
                                }
                                bSearchingConcordance = true;
                                results = checkWord(stripDiacritics(constraint.toString()), true);
                                Collections.sort(results);
                                filterResults.values = results;
                                filterResults.count = results.size();
                                bSearchingConcordance = false;
                                BART.debug("AutoComplete finished");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // mData takes the adapter's results field, the last list checkWord produced;
                    // the FilterResults count only chooses between a change and an invalidation
                    // notice.
                    mData = AutoCompleteAdapter.this.results;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }

                }
            };
            return filter;
        }
    }

    /**
     * This class updates the word search list in the background so the UI is still responsive.
     */
    private class UpdateListTask extends AsyncTask<Boolean, Integer, String> {

        AsyncTask asyncTask = null;
        private ProgressDialog mProgressDialog = null;
        private String progressMsg = "";
        /**
         * Rows built in the background; onPostExecute hands this list to the ListView.
         */
        private ArrayList newListRefs = new ArrayList<String>();

        public UpdateListTask() {
            asyncTask = this;
        }

        @Override
        protected void onCancelled() {
            // Only a message is shown; the flags are still reset through onPostExecute.
            BART.msg("Cancelled AsyncTask");
        }

        @Override
        protected String doInBackground(Boolean... bForceSearch) {
            // A forced search runs a new lookup and rebuilds the highlight map and Search list;
            // otherwise the rows are rebuilt from the map as it stands.
            if (bForceSearch[0]) {
                progressMsg = "Searching ...";
                publishProgress(-1, -1);

                ArrayList foundVerses;
                if (interLineToSearch == SEARCH_TEXT) {
                    foundVerses = checkWord(stripDiacritics(BART.lastSearchArg), false);
                } else if (interLineToSearch == SEARCH_ROOT) {
                    foundVerses = new ArrayList<Integer>();
                    try {
                        // The RevInx offset file holds item indices as 4-byte ints; each is
                        // multiplied by 4 to get a byte position. For glossInx 5 it reads at byte
                        // 20, and items 30 to 34 mean bytes 120 to 136, four entries.
                        File ofstFile = new File(version.versionRoot, versionName + "RevInxOfst");
                        File revFile = new File(version.versionRoot, versionName + "RevInx");
                        if (ofstFile.exists() && revFile.exists()) {
                            RandomAccessFile revInxOfstFile = new RandomAccessFile(ofstFile, "r");
                            RandomAccessFile revInxFile = new RandomAccessFile(revFile, "r");
                            //Get GlossInx, the Strong's number referenced
                            revInxOfstFile.seek(glossInx * 4);
                            int startItem = revInxOfstFile.readInt() * 4;
                            int endItem = revInxOfstFile.readInt() * 4;
                            revInxFile.seek(startItem);
                            while (revInxFile.getFilePointer() < endItem) {
                                // Entries use the same packed verse << 8 | offset format as the
                                // concordance.
                                if (version.bBook || "All".equals(BART.searchRange)) {
                                    foundVerses.add(revInxFile.readInt());
                                } else {
                                    int verse = revInxFile.readInt();
                                    Verse v = new Verse(version, (verse >> 8));
                                    //Allowed to search old or new testament or one book
                                    if (!(("OT".equals(BART.searchRange) && v.bk < 40)
                                            || ("NT".equals(BART.searchRange) && v.bk > 39))) {
                                        if (!BART.searchRange.equals(version.book[v.bk - 1])) {
                                            continue; // keep looking
                                        }
                                    }
                                    foundVerses.add(verse);
                                }
                            }
                            revInxFile.close();
                            revInxOfstFile.close();
                        } else {
                            BART.msg("Reverse Index not found. Update your " + versionName + " version.");
                        }
                    } catch (IOException ex) {
                        BART.debug("SearchView IOException: " + ex.toString());
                    }
                    // A root hit marks a single word, so the list step records one position per
                    // entry.
                    BART.searchNbrWordsInPhrase = 1;
                } else {
                    // Gloss searches produce no entries on this path.
                    foundVerses = new ArrayList<Integer>();
                }
                BART.debug("Found " + foundVerses.size() + " entries");
                final int nbrFound = foundVerses.size();
                if (nbrFound == 0) {
                    BART.msg("Not found");
                } else {
                    BART.msg(nbrFound + " entries found");
                }

                BART.lastSearchVersion = versionName;	// set now that a version is known to have the found items
                // Keys are packed verse-and-offset values, so a position found twice is stored
                // once.
                BART.wordHiliteMap.clear();

                // The cast holds because checkWord returns Integers when called with bAutoComplete
                // false.
                for (Integer verseAndWordNbr : (ArrayList<Integer>) foundVerses) {
                    BART.wordHiliteMap.put(verseAndWordNbr, true);
                }

                progressMsg = "Building list ...";
                publishProgress(-1, -1);
                // Copy the verse list to the search list; Use the wordHiliteMap to get each reference
                ArrayList list = new ArrayList<String>();
                BART.tagList.put("Search", list);
                BART.debug("adding to Search taglist");
                int lastVerse = -1;
                // Sort map by verse and word instances in order to get word instances in verse in order
                Map sortedWordHiliteMap = new TreeMap<>(BART.wordHiliteMap);
                for (Integer verseAndWordNbr : (Set<Integer>) sortedWordHiliteMap.keySet()) {
                    int thisVerse = verseAndWordNbr >> 8;
                    if (thisVerse < 0 || thisVerse >= version.nbrVerses) {
                        BART.debug("SearchView: invalid verse " + thisVerse);
                        continue;
                    }
                    //One entry per verse
                    if (thisVerse != lastVerse) {
                        Verse verse = new Verse(version, thisVerse);
                        String ref = version.book[verse.bk - 1] + " " + verse.ch + ":" + verse.vs;
                        list.add(ref);
                        lastVerse = thisVerse;
                    }
                }

                BART.BARTActivity.writeVerseList("Search");	// only store if a search
            }

            // Makes sure the currently selected list exists before rows are built.
            if (!BART.tagList.containsKey(BART.currentList)) {
                ArrayList list = new ArrayList<String>();
                BART.tagList.put(BART.currentList, list);
                BART.msg("List " + BART.currentList + " created");
            }

            int size = BART.wordHiliteMap.size();
            try {
                if (mProgressDialog != null) {
                    progressMsg = "Building long list of " + size + " items ...";
                    mProgressDialog.setMax(BART.wordHiliteMap.size());
                    publishProgress(-1, -1);
                }
            } catch (Throwable t) {
                BART.debug("Error: setting progressDialog");
            }
            // Sort map by verse and word instances in order to get word instances in verse in order
            Map sortedWordHiliteMap = new TreeMap<>(BART.wordHiliteMap);

            int verse, lastVerse = -1;
            String tagName = "";

            // Hits are only valid for the version they were found in; for any other version
            // newListRefs stays empty.
            if (BART.lastSearchVersion.equals(version.version)) {	// can only use the list if the version is the same
                boolean bHebrewOnly = "HEB".equals(version.version);
                for (Integer key : (Set<Integer>) sortedWordHiliteMap.keySet()) {
                    final int verseAndWordNbr = key;
                    if (bCancelCheckWord) {
                        // Search cancelled
                        BART.msg("Cancelling build of long list");
                        BART.debug("Cancelling build of long list");
                        bCancelCheckWord = false;
                        return "";
                    }
                    verse = verseAndWordNbr >> 8;
                    int poetryLineOffset = verseAndWordNbr & 0x000000FF;
                    if (verse < 0 || verse >= version.nbrVerses) {
                        BART.debug("SearchView: invalid verse " + verse);
                        continue;
                    }
                    final Verse newVerse = new Verse(version, verse);
                    // The number of word positions to record for each hit, set in onPreExecute
                    // from the search text or to 1 by a root search.
                    int nbrSearchedWords = BART.searchNbrWordsInPhrase;

                    // Build the string of found word positions per verse
                    String sWord = "";
                    // Collects the offsets of the next N real words starting at the hit, skipping
                    // punctuation and special word numbers. With offset 3, two search words and
                    // punctuation at 4, the result is ",3,5".
                    int i2 = nbrSearchedWords;
                    int wordInx = 0;
                    while (i2 > 0) {
                        int sWordNbr = newVerse.firstWd + poetryLineOffset + wordInx;
                        try {
                            wordPtrFile.seek(sWordNbr * ((bHebrewOnly ? 3 : 2) + (version.bHasGloss ? (bHebrewOnly ? 3 : 2) : 0) + 4));
                            int sWordInx;
                            if (bHebrewOnly) {
                                sWordInx = (wordPtrFile.readUnsignedByte() << 16) + wordPtrFile.readUnsignedShort();
                            } else {
                                sWordInx = wordPtrFile.readUnsignedShort();
                            }
                            if (((sWordInx < 65532) || bHebrewOnly) && !version.getStrippedWord(sWordInx).startsWith("\\")) {	// skip special word numbers and punctuation
                                sWord = sWord + "," + (poetryLineOffset + wordInx);
                                i2--;
                            }
                        } catch (IOException ex) {
                            BART.debug("IOException in search for word - " + ex.getMessage());
                        }
                        wordInx++;
                    }
                    // A second hit in the same verse adds its positions to that verse's row: "Gen
                    // 1:1,3" becomes "Gen 1:1,3,7".
                    if (verse != lastVerse) {
                        tagName = version.getRefFromVerse(verse);
                        newListRefs.add(tagName + sWord);
                        lastVerse = verse;
                    } else {
                        int indx = newListRefs.size() - 1;
                        String prevRef = (String) newListRefs.get(indx);
                        prevRef += sWord;
                        newListRefs.set(indx, prevRef);
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            //Show a progress dialog while the search runs in the background
            TextView tv = new TextView(BART.BARTActivity);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setGravity(Gravity.LEFT);
            tv.setBackgroundColor(Color.WHITE);
            tv.setTextColor(Color.BLACK);
            tv.setText("Search");

            mProgressDialog = new ProgressDialog(BART.BARTActivity);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCustomTitle(tv);
            mProgressDialog.setMessage("Searching ...");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    // Nulling the dialog stops later progress updates and the dismiss in
                    // onPostExecute from touching it; setting bCancelCheckWord ends the running
                    // scan or list build.
                    mProgressDialog = null;
                    BART.BARTActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            bCancelCheckWord = true;	// cancels any searching in progress
                        }
                    });
                }
            });
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            VerseListRow.setVerseListRowSizes(0);

            // When the task is started from the constructor the list does not exist yet, so this
            // step is skipped.
            if (listView != null) {
                listView.setVisibility(View.GONE);	//Hide while it's building
                listRefs.clear();
                ((DragNDropVerseListAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.invalidateViews();
            }
            try {
                BART.lastSearchArg = textView.getText().toString();
                // Uses the same whitespace normalisation as checkWord, so "in the  beginning"
                // counts 3 words. The catch covers a text box that does not exist yet when the
                // task starts from the constructor.
                BART.searchNbrWordsInPhrase = textView.getText().toString().replaceAll("\\s+", " ").replaceAll("^\\s", "").split(" ").length;
            } catch (Throwable t) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mProgressDialog != null) {
                if (progress[0] < 0) {
                    mProgressDialog.setIndeterminate(true);
                } else {
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgress(progress[0]);
                }
                if (progress[1] >= 0) {
                    mProgressDialog.setMax(progress[1]);
                }
                mProgressDialog.setMessage(progressMsg);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // force the listRef change to be recognized
            if (listView != null) {
                try {
                    // A new adapter over the finished list makes the change visible; listRefs is
                    // pointed at the same list so item clicks index the rows shown.
                    listView.setAdapter(new DragNDropVerseListAdapter(ctx, newListRefs, false));
                    listRefs = newListRefs;
                    listView.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    BART.msg("Failed invalidateViews() - " + ex);
                    BART.debug("Failed invalidateViews() - " + ex);
                }
            } else {
                BART.msg("Could not update listView. Still null...");
            }
            if (mProgressDialog != null) {
                BART.debug("time when posting dismiss=" + (System.currentTimeMillis() - startTime));
                mProgressDialog.hide();
                mProgressDialog.dismiss();
            }
            // These resets end the busy state set in buildList. They let the button,
            // cancelCurrentSearchAndWait and autocomplete work again.
            searchBtn.setEnabled(true);
            bListTaskRunning = false;
            bSearchingConcordance = false;
            bAllowAutocomplete = true;
        }
    }

    /**
     * This class handles gestures in search verse list.
     *
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Verse List - Two fingers - Adjust the verse list font size according to the user's gesture, kept between 0.5 and 15.
            BART.verseListScaleFactor *= detector.getScaleFactor();
            // Marks the gesture so the list layout's dispatchTouchEvent saves options and consumes
            // the release.
            bScaleDone = true;
            BART.verseListScaleFactor = Math.max(0.5f, Math.min(BART.verseListScaleFactor, 15.0f));
            BART.debug("SearchView scaleListener");
            VerseListRow.setVerseListRowSizes(0);
            listView.invalidateViews();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Tells other code that a verse-list pinch is under way until onScaleEnd clears it.
            BART.bScaleVerseListInProgress = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            BART.bScaleVerseListInProgress = false;
        }
    }
}
