/*
 * Builds the navigation strip of image buttons from either the full or the reduced layout, chosen
 * by BART.bReducedMenu. Each button forwards an action string to the activity's doNavigation, with
 * an optional second action on long press. The buttons are kept in an array so theme colours can
 * be reapplied later.
 */
package lksd.BART;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class NavigationBar extends LinearLayout {
	
	final boolean bImageBar = true;
	/**
	 * Six slots hold the full menu's buttons. The reduced menu fills four of them, and nbrBtns
	 * counts how many are filled.
	 */
	ImageButton[] btns = new ImageButton[6];
	int nbrBtns = 0;
	private final Context ctx;

	public NavigationBar(Context context) {
		super (context);
		this.ctx = context;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (BART.bReducedMenu) { 
			inflater.inflate(R.layout.nav_bar_reduced, this);
		} else {
			inflater.inflate(R.layout.nav_bar, this);
		}
		// Must run after inflation, because setButton looks the buttons up with findViewById in
		// the inflated children.
		this.initialize();
	}
	
    private void initialize() {
    	if (BART.bReducedMenu == false) {
	    	setButton(R.id.prevBook, "Prev Book", "");
	    	setButton(R.id.nextBook, "Next Book", "");
	    	setButton(R.id.prevChap, "Prev Chap", "");
	    	setButton(R.id.nextChap, "Next Chap", "");
	        setButton(R.id.prevInList, "Prev in List", "Prev in List from Here");
	        setButton(R.id.nextInList, "Next in List", "Next in List from Here");
    	} else {
    		setButton(R.id.prevBookReduced, "Prev Book", "");
    		setButton(R.id.nextBookReduced, "Next Book", "");
    		setButton(R.id.prevChapReduced, "Prev Chap", "");
    		setButton(R.id.nextChapReduced, "Next Chap", "");
    	}
    }
 
    /**
     * Registers the button, gives it the themed background and binds the click action. An empty
     * longClickAction leaves the button without a long-press handler.
     */
    private void setButton(int btnID, final String action, final String longClickAction) {
        ImageButton btn;
    	btn = (ImageButton)findViewById(btnID);
    	btns[nbrBtns++] = btn;
    	btn.setBackgroundDrawable(Theme.makeNavButtonDrawable());
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		BART.BARTActivity.doNavigation(action);
        	}
        });
        if (!longClickAction.equals("")) {
	        btn.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					BART.BARTActivity.doNavigation(longClickAction);
					return true;
				}
	        });
        }
    }
    
    /**
     * Rebuilds each registered button's background from the current theme. Each button gets its
     * own drawable.
     */
    public void resetColors() {
    	for (int ix=0; ix<nbrBtns; ix++) {
        	btns[ix].setBackgroundDrawable(Theme.makeNavButtonDrawable());
        	btns[ix].invalidate();
    	}
    }
    
    /**
     * Swaps the next-book button's icon. A true value shows the go-to icon and false shows the
     * next-book icon, using the id from whichever layout is active.
     */
    public void setIcons(boolean bBook) {
    	ImageButton btnNextBook;
    	if (!BART.bReducedMenu) {
    		btnNextBook = (ImageButton)findViewById(R.id.nextBook);
    	} else {
    		btnNextBook = (ImageButton)findViewById(R.id.nextBookReduced);
    	}

    	if (bBook) {
        	btnNextBook.setImageResource(R.drawable.go_to_icon);
    	} else {
    		btnNextBook.setImageResource(R.drawable.next_book);
    	}
    	btnNextBook.invalidate();
    }
}
