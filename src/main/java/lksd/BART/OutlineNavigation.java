/*
 * Shows the active pane's outline as an expandable list that replaces the activity's content, and
 * jumps to the verse of the chosen heading. The outline is built on first use and cached on the
 * version, so later openings reuse it. Clicking a child moves the pane there directly. Clicking a
 * group without children only sets the main view's book, chapter and verse fields with setVerse.
 * Both kinds of click save the current position first, then append to history and return to the
 * main view.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.logging.Level;

public class OutlineNavigation extends ExpandableListView {

    MainView mainView;

    public OutlineNavigation(final Context context) {
        super(context);
        // Uses the pane last touched in split layout and the main pane otherwise, the same choice
        // Outline makes for its version.
        mainView = (!BART.bSplitLayout || BART.bLastTouchedMain) ? BART.mainView : BART.mainViewLower;

        if (mainView.version.outline == null)
            mainView.version.outline = new Outline();

        mainView.loadInterfaceFont();

        if (mainView.version.outline == null) {
            BART.returnToMainView();
            return;
        }

        setAdapter(new ExpandableListAdapter(context));
        setGroupIndicatorToRight();

        setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                BART.debug("OutlineNavigation", "onChildClick " + groupPosition + " " + childPosition,
                        Level.INFO);
                v.setBackgroundColor(Color.BLUE); // inverse
                // Child positions map to the verse number stored with the heading; the cached
                // Verse gives a 1-based book, chapter and verse.
                int verseNbr = mainView.version.outline.getChildVerse(groupPosition, childPosition);
                BART.saveCurrentPosn();
                Verse verse = Verse.getVerseFromCache(mainView.version, verseNbr);
                // The lower pane is redrawn explicitly after the jump; the main pane is not.
                if (BART.bSplitLayout && !BART.bLastTouchedMain) {
                    BART.mainViewLower.tryGoToRef(
                            mainView.version.book[verse.bk - 1], verse.ch, verse.vs);
                    BART.mainViewLower.reDraw();
                } else {
                    BART.mainView.tryGoToRef(
                            mainView.version.book[verse.bk - 1], verse.ch, verse.vs);
                }

                BART.BARTActivity.appendHistory();
                BART.returnToMainView();
                return true;
            }
        });

        // Listview Group click listener
        setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Groups with children keep the list's own expand and collapse behaviour.
                if (mainView.version.outline.hasChildren(groupPosition)) {
                    return false; // use default behavior
                }
                BART.debug("OutlineNavigation", "onGroupClick " + groupPosition,
                        Level.INFO);
                v.setBackgroundColor(Color.BLUE); // inverse
                // If we have no child data, treat group click as go to title
                int verseNbr = mainView.version.outline.getGroupVerse(groupPosition);
                BART.saveCurrentPosn();
                Verse verse = Verse.getVerseFromCache(mainView.version, verseNbr);
                // Unlike a child click, this sets the position fields and setVerse instead of
                // calling tryGoToRef.
                mainView.curBookStr = mainView.version.book[verse.bk - 1];
                mainView.curChap = verse.ch;
                mainView.curVerse = verse.vs;
                mainView.setVerse = true;
                BART.BARTActivity.appendHistory();
                BART.returnToMainView();
                return true;
            }
        });

        this.setBackgroundColor(Theme.colorBackground);
        // The list becomes the activity's whole content view.
        BART.BARTActivity.setContentView(this);
    }

    private void setGroupIndicatorToRight() {
        /* No group expand/collapse indicator */
        this.setGroupIndicator(null);
    }
}
