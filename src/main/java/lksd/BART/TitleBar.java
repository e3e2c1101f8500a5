package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar above the text: from left to right the main menu button, the version button, the search
 * button, the reference of the pane touched last (titleRef) and the current verse list. A tap or a
 * long tap on each starts the actions the Tutorial describes; the version and list buttons carry a
 * small triangle to show that they open a list.
 */
public class TitleBar extends LinearLayout {

	/**
	 * Draws the reference; its text is the reference last sent by setTitleRef (MainView compares
	 * against it and clears it to force an update).
	 */
	public static RefButton titleRef;

	public View menuButton;
	public View titleVersionButton;
	public View searchButton;
	public View titleListButton;

	private TextView versionText;
	private TextView listText;
	private final Context ctx;

	public TitleBar(Context context) {
		super(context);
		ctx = context;
		setOrientation(LinearLayout.HORIZONTAL);
		initialize();
	}

	/**
	 * Builds the buttons. The search button is left out when search is off, and the list button
	 * with the reduced menu, which has no verse list drawer.
	 */
	private void initialize() {
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The menu and search buttons are kept as narrow as their symbols, so that the reference
		// between them gets the width it needs.
		int pad = (int) (5 * BART.mDisplayDensity);
		Button menu = new Button(ctx);
		menu.setText("\u2261");
		menu.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BART.titleBarTextSize);
		menu.setMinWidth(0);
		menu.setMinimumWidth(0);
		menu.setPadding(pad, 0, pad, 0);
		menu.setOnClickListener(v -> {
			// Opens or closes the main menu, as the M key does.
			BART b = BART.BARTActivity;
			if (b.mDrawerLayout.isDrawerOpen(b.mDrawerListLeft))
				b.mDrawerLayout.closeDrawer(b.mDrawerListLeft);
			else
				b.mDrawerLayout.openDrawer(b.mDrawerListLeft);
		});
		menuButton = menu;
		addView(menuButton, wrapParams);

		versionText = new TextView(ctx);
		titleVersionButton = makeListButton(versionText, new CustomSpinnerTriangleButton(ctx));
		titleVersionButton.setOnClickListener(v -> BART.BARTActivity.setVersionListDrawer());
		titleVersionButton.setOnLongClickListener(v -> {
			if (activeView().version.verseFile != null) {
				BART.BARTActivity.currentView = 12;
				BART.BARTActivity.currView = new OutlineNavigation(BART.BARTActivity);
			}
			return true;
		});
		addView(titleVersionButton, wrapParams);

		ImageButton search = new ImageButton(ctx);
		search.setImageResource(R.drawable.ic_action_search);
		search.setPadding(pad, 0, pad, 0);
		search.setOnClickListener(v -> {
			// As "Search" in the main menu: open search, or offer the concordance download.
			MainView mv = activeView();
			if (mv.version.verseFile == null) return;
			if (SearchView.concordanceExists(mv.version)) {
				mv.loadInterfaceFont();
				BART.BARTActivity.currView = new SearchView(BART.BARTActivity, false, 0);
				BART.BARTActivity.currentView = 4;
			} else {
				SearchView.downloadConcordance(BART.BARTActivity, mv.version);
			}
		});
		search.setOnLongClickListener(v -> {
			if (activeView().version.verseFile != null) BART.BARTActivity.chooseBookmark();
			return true;
		});
		searchButton = search;
		if (!BART.bNoSearch) addView(searchButton, wrapParams);

		titleRef = new RefButton(ctx);
		titleRef.setOnClickListener(v -> {
			// Book versions pick a title by its first letter, other versions a book.
			MainView mv = activeView();
			if (mv.version.verseFile == null) return;
			if (mv.version.bBook) {
				BART.BARTActivity.currView = new GetFirstLetterView(BART.BARTActivity);
				BART.BARTActivity.currentView = 16;
			} else {
				BART.BARTActivity.currView = new GetBookView(BART.BARTActivity);
				BART.BARTActivity.currentView = 1;
			}
		});
		titleRef.setOnLongClickListener(v -> {
			MainView mv = activeView();
			if (mv.version.verseFile == null) return true;
			if (mv.version.bBook) {
				BART.BARTActivity.requestGoToChapter();
			} else {
				BART.BARTActivity.currentView = 10;
				BART.BARTActivity.currView = new ReadingListView(BART.BARTActivity);
			}
			return true;
		});
		addView(titleRef, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		listText = new TextView(ctx);
		titleListButton = makeListButton(listText, new CustomSpinnerTriangleButton(ctx));
		titleListButton.setOnClickListener(v -> {
			// Opens the verse list drawer on the right.
			BART b = BART.BARTActivity;
			b.mDrawerLayout.openDrawer(b.mDrawerListRight);
		});
		titleListButton.setOnLongClickListener(v -> {
			// Edits the current list, as "Verse List" in the main menu.
			if (activeView().version.verseFile != null) {
				BART.BARTActivity.currentView = 7;
				BART.BARTActivity.currView = new TagListView(BART.BARTActivity);
			}
			return true;
		});
		if (!BART.bReducedMenu) addView(titleListButton, wrapParams);

		resetColors();
	}

	/**
	 * A button made of a text and a triangle. The triangle takes no touches, so a tap anywhere on
	 * the button reaches the button's own listeners.
	 */
	private LinearLayout makeListButton(TextView text, CustomSpinnerTriangleButton triangle) {
		LinearLayout button = new LinearLayout(ctx);
		button.setOrientation(LinearLayout.HORIZONTAL);
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setClickable(true);
		button.setLongClickable(true);
		int pad = (int) (5 * BART.mDisplayDensity);
		button.setPadding(pad, 0, 0, 0);

		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BART.titleBarTextSize);
		text.setSingleLine(true);
		button.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		triangle.setClickable(false);
		triangle.setFocusable(false);
		triangle.setMinWidth(0);
		triangle.setMinimumWidth(0);
		triangle.setMinHeight(0);
		triangle.setMinimumHeight(0);
		triangle.setPadding(0, 0, 0, 0);
		triangle.setBackgroundColor(Color.TRANSPARENT);
		button.addView(triangle, new LinearLayout.LayoutParams((int) (20 * BART.mDisplayDensity), LinearLayout.LayoutParams.MATCH_PARENT));
		return button;
	}

	/**
	 * The pane the bar acts on: the lower one when the screen is split and it was touched last.
	 */
	static MainView activeView() {
		return (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
	}

	/**
	 * Shows ref of version v. Afterwards titleRef.getText() equals ref, which is what MainView
	 * checks before calling this again.
	 */
	public static void setTitleRef(String ref, Version v) {
		titleRef.setButtonText(ref, v);
		titleRef.setText(ref);
		// The version button follows the pane that sends the reference.
		BART.titleBar.setVersionSelectButton(v.version);
	}

	/**
	 * Shows the name of the current verse list.
	 */
	public void setListSelection() {
		listText.setText(BART.currentList);
	}

	/**
	 * Shows the version code on the version button.
	 */
	public void setVersionSelectButton(String code) {
		versionText.setText(code);
	}

	/**
	 * Called on every touch of a pane with that pane's version code.
	 */
	public void setVersionSelector(String code) {
		setVersionSelectButton(code);
	}

	/**
	 * Builds the bar again (after the versions or settings have changed) and fills it from the
	 * active pane; its redraw sends the reference back through setTitleRef.
	 */
	public void recreateTitleBar() {
		removeAllViews();
		initialize();
		setListSelection();
		MainView mv = activeView();
		setVersionSelectButton(mv.version.version);
		mv.reDraw();
	}

	/**
	 * Applies the theme's title colours to every part of the bar.
	 */
	public void resetColors() {
		setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		menuButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		((Button) menuButton).setTextColor(Theme.colorTitleBarText);
		titleVersionButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		versionText.setTextColor(Theme.colorTitleBarText);
		searchButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		titleRef.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		titleRef.setButtonTextColor(Theme.colorTitleBarText);
		titleListButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		listText.setTextColor(Theme.colorTitleBarText);
		invalidate();
		titleRef.invalidate();
	}
}
