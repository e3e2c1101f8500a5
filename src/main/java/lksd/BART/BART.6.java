package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

@SuppressWarnings("deprecation")
public class BART extends Activity {

	// For diagnostics sake
	public static boolean bDebugInfo = true;
	public static boolean bDebugFile = true;
	public static boolean bDebugLog = true;
	public static boolean bTrace = false;

	public static PrintStream debugStream = null;

	// Main variables regarding the appearance/positioning of the tool bars in
	// the various split-screen layouts
	public static Activity currentActivity = null;
	public static float minScaleFactor = 0.5f, maxScaleFactor = 15.0f;
	public static boolean bDisplayNavigation = false, bDisplayPlayer = false;
	public static float mDisplayDensity = 1;

	static public MainView mainView;
	static public MainView mainViewLower;
	static public NavigationBar navigationBar;
	static public TitleBar titleBar;
	static public TextBorder borderLayout;
	static public TextBorder borderLayoutLower;
	static public RelativeLayout mainDrawerView;
	public static int viewHeight;
	boolean bIgnoreBackBtnRelease;

	// Variables regarding navigation between activities
	public ListView mDrawerListLeft;
	public ListView mDrawerVerseListList;
	public DrawerLayout mDrawerLayout;
	public boolean bFirstBackPressed = true;
	public static boolean bLongBackToHistoryList = false;
	public static boolean bBackToPreviousPosition = true;

	public int currentView = 0;
	public View currView = null;

	// Variables regarding BART auto-updates
	public static boolean bDownloading = false, requestingUpdate;

	// Split screen layout variables
	public static boolean bSplitLayout = true, bLastTouchedMain = true;
	public static long startActTime;
	public static String lastSearchArg = "";

	// Used to manipulate the tag lists
	public static Map<String, ArrayList> tagList = new HashMap<String, ArrayList>();
	public static String currentList = "";
	public String prevTagList;

	public static Map<String, String> beforeSearchArray = new HashMap<String, String>();

	/**
	 * Snapshot of one reading position: version name, book, chapter and verse. It is pushed by
	 * saveCurrentPosn and popped by goToPrevPosn.
	 */
	public static class BackArrayEntry {
		public BackArrayEntry(String v, String b, int c, int vs) {
			version = v;
			bk = b;
			ch = c;
			this.vs = vs;
		}

		String version;
		String bk;
		int ch, vs;
	}

	static ArrayList<BackArrayEntry> backArray = new ArrayList<BackArrayEntry>();

	static public BART BARTActivity;
	public static String appName;
	public int currentDrawer;
	public boolean bSetVerseListDrawerNeeded;

	/**
	 * Map hardware keyboard events to corresponding actions
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Tell the framework to start tracking this event
			event.startTracking();
			return true;
		}

		boolean bShiftPressed = event.isShiftPressed();
		MainView v = mainView;
		// In split layout, keys act on the view the user last touched.
		if (bSplitLayout && (bLastTouchedMain == false))
			v = mainViewLower;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (bShiftPressed)
				doNavigation("Next Chap");
			else
				v.onAnimateMove(0.0f, -50.0f, 250);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (bShiftPressed)
				doNavigation("Prev Chap");
			else
				v.onAnimateMove(0.0f, 50.0f, 250);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (bShiftPressed)
				doNavigation("Prev Verse");
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (bShiftPressed)
				doNavigation("Next Verse");
			return true;

		case KeyEvent.KEYCODE_EQUALS:
			// Font size keys are ignored while the search (4) or tag list (7) view is shown.
			if ((currentView != 4) && (currentView != 7)) {
				v.mScaleFactor *= 1.1;
				// Each step scales by 1.1 and is clamped to the range scaled by display density.
				// At density 2 the range is 1.0 to 30.0.
				v.mScaleFactor = Math.max(minScaleFactor * mDisplayDensity,
						Math.min(v.mScaleFactor, maxScaleFactor * mDisplayDensity));
				v.setGaps();
				v.setVerse = true;
				WriteOptions();
				v.changedFontSize = true;
				v.reDraw();
			}
			return true;
		case KeyEvent.KEYCODE_MINUS:
			if ((currentView != 4) && (currentView != 7)) {
				v.mScaleFactor /= 1.1;
				v.mScaleFactor = Math.max(minScaleFactor * mDisplayDensity,
						Math.min(v.mScaleFactor, maxScaleFactor * mDisplayDensity));
				v.setGaps();
				v.setVerse = true;
				WriteOptions();
				v.changedFontSize = true;
				v.reDraw();
			}
			return true;
		case KeyEvent.KEYCODE_PAGE_UP:
			if (bShiftPressed)
				doNavigation("Prev Book");
			else {
				int height = 0;
				if (bDisplayNavigation)
					height += 50;
				// Scrolls by one screen less a 100-pixel overlap, plus 50 more when the navigation
				// bar is shown. With viewHeight 800 and the bar shown, the move is 650.
				v.onAnimateMove(0.0f, viewHeight - 100 - height, 500);
			}
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (bShiftPressed)
				doNavigation("Next Book");
			else {
				int height = 0;
				if (bDisplayNavigation)
					height += 50;
				v.onAnimateMove(0.0f, -viewHeight + 100 + height, 500);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bShiftPressed = event.isShiftPressed();

		// A Back press only counts here if it was tracked from onKeyDown, wasn't cancelled and
		// didn't already trigger the long-press action.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled() && !bIgnoreBackBtnRelease) {
			if ((mDrawerListLeft != null) && mDrawerLayout.isDrawerOpen(mDrawerListLeft))
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			else if ((mDrawerVerseListList != null) && mDrawerLayout.isDrawerOpen(mDrawerVerseListList))
				mDrawerLayout.closeDrawer(mDrawerVerseListList);
			else {
				String tagListName;
				switch (currentView) {
				case 0: // The main view
					if (bBackToPreviousPosition) {
						// Nothing is left to go back to, so offer to exit instead.
						if (backArray.size() == 0)
							askDoYouWantToExit();
						else
							goToPrevPosn();
					} else {
						tagListName = "History";
						ArrayList currentList = tagList.get(tagListName);
						// Exits at once when there is no history or the version name is empty.
						// Otherwise Back opens the history list.
						if ((currentList == null) || currentList.isEmpty()
								|| ("".equals(mainView.version.version))) {
							debug(BART.class.getName() + " onKeyUp", "Exiting normally", Level.INFO);
							finish();
						} else {
							// The exit instructions are shown only on the first Back press.
							if (bFirstBackPressed) {
								msg(Strings.getString("exit_instructions"));
								bFirstBackPressed = false;
							}
							goToHistoryTaglist();
						}
					}
					break;
				case 1: // Book selection
				case 5:
				case 8: // Help
				case 10:
				case 12: // Outline navigation
				case 15:
				case 20:
					if (currView == null) {
						debug(BART.class.getName() + " onKeyUp", "Called with currView=null", Level.SEVERE);
						break;
					}
					// Puts the main drawer layout back and hides the sub-view it replaced.
					setContentView(mainDrawerView);
					currView.setVisibility(View.GONE);
					currentView = 0;
					currView = null;
					break;
				case 2: // Chapter selection
					GetBookView b = new GetBookView(this);
					currentView = 1;
					currView = b;
					break;
				case 3:
					GetChapterView chapterView = new GetChapterView(this);
					currentView = 2;
					currView = chapterView;
					break;
				case 4: // Search
					// Any failure while reading the search text leaves an empty saved argument. It
					// is saved with WriteOptions before the search files are closed.
					try {
						SearchView searchView = (SearchView) currView;
						lastSearchArg = searchView.textView.getText().toString();
					} catch (Exception e) {
						lastSearchArg = "";
					}
					WriteOptions();

					setContentView(mainDrawerView);
					mainView.reDraw();
					if (currView != null) {
						((SearchView) currView).closeFiles();
						currView = null;
					}
					currentView = 0;
					break;
				case 7: // Tag list
					// Restores the list saved by goToHistoryTaglist, then falls through to the
					// Settings case to return to the main view.
					if ("".equals(prevTagList) == false) {
						currentList = prevTagList;
						prevTagList = "";
						titleBar.setListSelection();
					}
					// falls through
				case 6: // Settings
					bSetVerseListDrawerNeeded = true;
					returnToMainView();
					break;
				case 9:
					mainView.loadInterfaceFont();
					SearchView searchScriptureView = new SearchView(this, true, 0);
					currentView = 4;
					currView = searchScriptureView;
					break;
				case 13: // Note editor
					if (currView == null) {
						debug(BART.class.getName() + " onKeyUp", "Called with currView=null", Level.SEVERE);
						break;
					}
					NoteEditorView.doCancel("Back Button Pressed");
					break;
				case 14: // Verse compare
					VerseCompareView visCompareView = (VerseCompareView) currView;
					visCompareView.closeDown();
					returnToMainView();
					break;
				case 16:
					returnToMainView();
					break;
				case 17:
					GetFirstLetterView firstLetterView = new GetFirstLetterView(BARTActivity);
					currView = firstLetterView;
					currentView = 16;
					break;
				case 18:
				case 19:
					mainView.loadInterfaceFont();
					SettingView settingView = new SettingView(this);
					currentView = 6;
					currView = settingView;
					break;
				}
				return true;
			}
		} else if (currentView == 0) {
			MainView mainV = mainView;
			if (bSplitLayout && (bLastTouchedMain == false))
				mainV = mainViewLower;
			if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_F)) {
				if (SearchView.concordanceExists(mainV.version)) {
					mainV.loadInterfaceFont();
					SearchView searchScriptureView = new SearchView(this, false, 0);
					currentView = 4;
					currView = searchScriptureView;
				} else
					SearchView.downloadConcordance(BARTActivity, mainV.version);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_B) {
				TextBorder tb = borderLayout;
				if (bSplitLayout && (bLastTouchedMain == false))
					tb = borderLayoutLower;
				// Only toggles when the border layout has a border file. Both border layouts are
				// reset, since the lower one shows its own version.
				if (tb.borderFile != null) {
					InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(mainV.version);
					interDisplay.bDisplayBorder = !interDisplay.bDisplayBorder;
					mainV.changedFontSize = true;
					mainV.setVerse = true;
					mainV.setGaps();
					borderLayout.setBorder(mainV.version);
					borderLayoutLower.setBorder(mainViewLower.version);
					mainV.reDraw();
					WriteOptions();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_Q) {
				debug(BART.class.getName() + " onKeyUp", "Exiting normally", Level.INFO);
				finish();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_V) {
				// If the left drawer is open it is closed first. When currentDrawer is 1, that
				// close is the whole action.
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
					if (currentDrawer == 1)
						return true;
				}
				setViewMenu();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_0) {
				// No return here, so the key also goes on to super.onKeyUp, as with comma and
				// period.
				goToBeforeSearch();
			} else if ((keyCode >= KeyEvent.KEYCODE_1) && (keyCode <= KeyEvent.KEYCODE_9)) {
				// Keys 1 to 9 map to bookmark indexes 0 to 8.
				gotoBookmark(keyCode - KeyEvent.KEYCODE_1);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_COMMA) {
				doNavigation("Prev in List");
			} else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
				doNavigation("Next in List");
			} else if (keyCode == KeyEvent.KEYCODE_D) {
				requestingUpdate = true;
				// While a download is running, this opens the update list (request code 2) instead
				// of starting another update check.
				if (bDownloading) {
					Intent myIntent = new Intent(BARTActivity, UpdateListActivity.class);
					BARTActivity.startActivityForResult(myIntent, 2);
				} else
					new GetUpdates().execute();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_G) {
				toggleGlossDisplay();
				mainV.changedFontSize = true;
				mainV.setVerse = true;
				WriteOptions();
				mainV.reDraw();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_H) {
				currentView = 8;
				currView = new HelpView(this);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_L) {
				currentView = 7;
				currView = new TagListView(BARTActivity);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_M) {
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft))
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				else
					mDrawerLayout.openDrawer(mDrawerListLeft);

				return true;
			} else if (keyCode == KeyEvent.KEYCODE_R) {
				MainView v2 = mainViewLower;
				if (bLastTouchedMain)
					// Select the translation on the top line
					v2 = mainView;
				// Book selection opens only when bBook is false.
				if (v2.version.bBook == false) {
					GetBookView b = new GetBookView(this);
					currentView = 1;
					currView = b;
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_O) {
				OutlineNavigation olView = new OutlineNavigation(this);
				currentView = 12;
				currView = olView;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_N) {
				bDisplayNavigation = !bDisplayNavigation;
				SetMainViewWithToolBars();
				WriteOptions();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_P) {
				bDisplayPlayer = !bDisplayPlayer;
				WriteOptions();
				SetMainViewWithToolBars();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_S) {
				SettingView setView = new SettingView(this);
				currentView = 6;
				currView = setView;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_T) {
				new TagListView(BARTActivity);
				currentView = 7;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_W) {
				bSplitLayout = !bSplitLayout;
				// Turning split layout on reloads the lower view's version. Turning it off stops
				// any verse being played.
				if (bSplitLayout)
					mainViewLower.version.setVersion();
				else if ((Player.myMediaPlayer != null) && Player.myMediaPlayer.isPlaying())
					Player.stopVerse();
				SetMainViewWithToolBars();
				WriteOptions();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (bShiftPressed == false)
					mainV.changeVersion(false);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (bShiftPressed == false)
					mainV.changeVersion(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
				if ((Player.myMediaPlayer != null) && Player.myMediaPlayer.isPlaying())
					Player.stopVerse();
				else
					Player.startPlayingVerse(mainV.version, Player.playingVerse, 0);
				return true;
			}
		} else
			debug(BART.class.getName() + " onKeyUp", "key=" + keyCode, Level.INFO);
		bIgnoreBackBtnRelease = false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long Back press acts only on the main view: it opens the history list or asks whether
		// to exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentView == 0) {
				if (bLongBackToHistoryList) {
					goToHistoryTaglist();
					// Set so the release of this same long press doesn't also run the short-press
					// Back handling in onKeyUp. It is cleared at the end of onKeyUp on the next
					// key release that reaches it.
					bIgnoreBackBtnRelease = true;
				} else
					askDoYouWantToExit();
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	void askDoYouWantToExit() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BARTActivity);
			alertDialogBuilder.setTitle("Back Button Pressed");
			alertDialogBuilder.setMessage("Would you like to exit the " + appName + " app?");
			alertDialogBuilder.setPositiveButton("      YES      ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					debug(BART.class.getName() + " askDoYouWantToExit", "Exiting normally", Level.INFO);
					finish();
				}
			});
			alertDialogBuilder.setNegativeButton("      NO      ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog progDialog = alertDialogBuilder.create();
			progDialog.show();
			// Called after show(), because an AlertDialog's buttons are only created when it is
			// shown.
			setDialogButtonLayout(progDialog);
		} catch (Exception e) {
			debug(BART.class.getName() + " askDoYouWantToExit", "Exception: " + e, Level.SEVERE);
		}
	}

	public static void goToBeforeSearch() {
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;

		if (beforeSearchArray.containsKey(mainV.version.version) == false)
			msg("No search was done for " + mainV.version.version);
		else {
			String searchArg = beforeSearchArray.get(mainV.version.version);
			String b = searchArg.substring(0, 3);
			// Relies on the layout written by saveReferenceBeforeSearch: a three-character book
			// code, a space, then chapter:verse. For "GEN 3:16", b is "GEN" and refs is {"3",
			// "16"}. Only NumberFormatException is caught here.
			String refs[] = searchArg.substring(4).split(":");
			try {
				mainV.tryGoToRef(b, Integer.parseInt(refs[0]), Integer.parseInt(refs[1]));
				mainV.reDraw();
			} catch (NumberFormatException e) {
				msg("Go to reference before search failed to go to " + beforeSearchArray.get(mainV.version.version));
			}
		}
	}

	public static void saveReferenceBeforeSearch() {
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		// Stored as "book chapter:verse", one entry per version name; a later search in the same
		// version overwrites it. goToBeforeSearch parses this exact layout.
		beforeSearchArray.put(mainV.version.version, mainV.curBookStr + " " + mainV.curChap + ":" + mainV.curVerse);
	}

	public static void saveCurrentPosn() {
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		backArray.add(new BackArrayEntry(mainV.version.version, mainV.curBookStr, mainV.curChap, mainV.curVerse));
	}

	void goToPrevPosn() {
		// Pops the most recent entry, so backArray acts as a stack. The only caller shown checks
		// first that it isn't empty.
		BackArrayEntry prevEntry = backArray.remove((int) backArray.size() - 1);
		// The version is switched only in single-view layout. In split layout each view keeps its
		// version and both move to the saved reference.
		if ((bSplitLayout == false) && (mainView.version.version.equals(prevEntry.version) == false)) {
			mainView.version.version = prevEntry.version;
			debug(BART.class.getName(),
					"Switching version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse,
					Level.INFO);
			mainView.version.setVersion();
			navigationBar.setIcons(mainView.version.bBook);
		}
		mainView.tryGoToRef(prevEntry.bk, prevEntry.ch, prevEntry.vs);
		mainView.reDraw();
		if (bSplitLayout) {
			mainViewLower.tryGoToRef(prevEntry.bk, prevEntry.ch, prevEntry.vs);
			mainViewLower.reDraw();
		}
	}

	void appendHistory() {
		String tagListName;
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		tagListName = "History";
		ArrayList histArray = tagList.get(tagListName);
		if (histArray == null)
			debug(BART.class.getName() + " appendHistory", "Error: History taglist doesn't exist", Level.SEVERE);
		else {
			String v = mainV.version.getCurrentRef();
			// v is a String, so this is remove(Object): it removes an earlier copy of the same
			// reference, moving it to the end instead of duplicating it.
			histArray.remove(v);
			histArray.add(v);
			// Keeps at most 20 entries by dropping the oldest, which sits at index 0. Adding a
			// 21st entry removes the first.
			if (histArray.size() > 20)
				histArray.remove(0);
			writeVerseList(tagListName);
		}
	}

	void prependHistory() {
		String tagListName;
		MainView mainV = mainView;
		if (bLastTouchedMain == false)
			mainV = mainViewLower;
		tagListName = "History";
		ArrayList histArray = tagList.get(tagListName);
		if (histArray == null)
			debug(BART.class.getName() + " prependHistory", "Error: History taglist doesn't exist", Level.SEVERE);
		else {
			String v = mainV.version.getCurrentRef();
			histArray.remove(v);
			histArray.add(0, v);
			// Newest entries are at the front here, so the 21st entry (index 20) is the one
			// dropped.
			if (histArray.size() > 20)
				histArray.remove(20);
			writeVerseList(tagListName);
		}
	}

	void goToHistoryTaglist() {
		ArrayList histArray = tagList.get("History");
		if ((histArray == null) || histArray.isEmpty())
			return;
		// Remembered so that Back from the tag list view (case 7 in onKeyUp) restores the list
		// that was selected before.
		prevTagList = currentList;
		currentList = "History";
		Calendar cal = Calendar.getInstance();
		startActTime = cal.getTimeInMillis();
		debug(BART.class.getName() + " goToHistoryTaglist", "start time=" + cal.getTimeInMillis(), Level.INFO);
		TagListView listView = new TagListView(BARTActivity);
		currentView = 7;
		currView = listView;
	}

	void toggleGlossDisplay() {
		MainView mainV = mainView;
		if (bSplitLayout && (bLastTouchedMain == false))
			mainV = mainViewLower;

		if (mainV.version.bHasGloss == false)
			return;
		InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(mainV.version);
		interDisplay.bDisplayInterlinear = !interDisplay.bDisplayInterlinear;
	}

	/**
	 * INFO goes to Log.i, WARNING to Log.d and SEVERE to Log.e. When bDebugLog or bDebugInfo is
	 * off, only SEVERE reaches the log. Messages at any level go to the debug file, but only while
	 * bDebugInfo and bDebugFile are both on.
	 */
	static void debug(String iam, String msg, Level type) {
		if (bDebugInfo) {
			if (bDebugLog) {
				if (type == Level.INFO)
					Log.i(iam, msg);
				else if (type == Level.WARNING)
					Log.d(iam, msg);
				else if (type == Level.SEVERE)
					Log.e(iam, msg);
			} else if (type == Level.SEVERE)
				Log.e(iam, msg);
			if (bDebugFile) {
				if (debugStream != null) {
					debugStream.println(msg);
					// Flushed after every line so the file is complete up to the last message
					// written.
					debugStream.flush();
				}
			}
		} else {
			if (type == Level.SEVERE)
				Log.e(iam, msg);
		}
	}

	static void debug(String msg) {
		if (bDebugInfo) {
			if (bDebugLog)
				Log.d(BART.class.getName(), msg);
			if (bDebugFile) {
				if (debugStream != null) {
					debugStream.println(msg);
					debugStream.flush();
				}
			}
		}
	}

	static void debugExceptionWithStackTrace(String iam, Exception e) {
		Log.w(iam, "Exception: " + e);
		StackTraceElement[] stack = e.getStackTrace();
		// Each frame goes to Log.w and also to debug() as WARNING, so it can appear in the file
		// too; the exception line itself only goes to Log.w.
		for (int i = 0; i < stack.length; ++i) {
			Log.w(iam, "\tat " + stack[i].toString());
			debug("", "\tat " + stack[i].toString(), java.util.logging.Level.WARNING);
		}
	}

	static void trace(String iam, String msg) {
		if (bTrace)
			Log.i(iam, msg);
	}

	public static void alert(String title, String msg) {
		// Built on currentActivity, not on this activity. Failure to show the dialog is only
		// logged.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("      " + Strings.getString("OK") + "      ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		try {
			AlertDialog progDialog = alertDialogBuilder.create();
			progDialog.show();
			setDialogButtonLayout(progDialog);
		} catch (Throwable t) {
			Log.i(BART.class.getName() + " alert", "Failed to display alert; " + t);
		}
	}

}
