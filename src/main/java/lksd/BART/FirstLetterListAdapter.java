/*
 * Supplies rows for a list from an ArrayList of HeadingVerse entries, each shown as a
 * FirstLetterListRow added into an inflated itemverse layout. getView builds the row only when no
 * recycled view is given and keeps it in a ViewHolder set as the view's tag. When a view is reused
 * it rebuilds the row's words only if the heading pointer changed, and otherwise recalculates the
 * row height while BART.bScaleVerseListInProgress is set.
 */
package lksd.BART;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.logging.Level;

public final class FirstLetterListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HeadingVerse> mContent;
    private int textSize = 14;
    public static int iconWidth = 75;
    
    public FirstLetterListAdapter(Context context, ArrayList<HeadingVerse> content) {
        init(context, content);
    }
    
    private void init(Context context, ArrayList<HeadingVerse> content) {
        mInflater = LayoutInflater.from(context);
        mContent = content;
    }
    
    public int getCount() {
        return mContent.size();
    }
    
    public HeadingVerse getItem(int position) {
        return mContent.get(position);
    }
    
    public long getItemId(int position) {
        // Row ids are list positions, so they change when the content list is reordered.
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            BART.debug("FirstLetterListAdapter getView", "getView new at posn=" + position + " word=" + mContent.get(position), Level.INFO);
            convertView = mInflater.inflate(R.layout.itemverse, null);
            // Building the view for position 0 calls
            // FirstLetterListRow.setFirstLetterListRowSizes(0) before the row itself is created.
            if (position == 0)
                	FirstLetterListRow.setFirstLetterListRowSizes(0);

            holder = new ViewHolder();
            holder.entry = new FirstLetterListRow(convertView.getContext(), mContent.get(position));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

            ((LinearLayout) convertView).addView(holder.entry, params);
            
            // The tag lets a recycled view return its row without searching the layout again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            int thisptr = mContent.get(position).ptr;
            // ptr identifies the heading shown; a recycled row from another position holds a
            // different ptr and must reload its words.
            if (holder.entry.headingPtr != thisptr) {
                BART.debug("FirstLetterListAdapter getView", "getView old at posn=" + position + " ptr=" + thisptr + " does not match " + holder.entry.headingPtr, Level.INFO);
    			holder.entry.setFirstLetterListWords(mContent.get(position).ptr);
            } else {
                BART.debug("FirstLetterListAdapter getView", "getView old at posn=" + position + " ptr=" + thisptr + " does match " + holder.entry.headingPtr, Level.INFO);
                // Same heading, so its words stay, but its height is recalculated during scaling.
                if (BART.bScaleVerseListInProgress) {
                		holder.entry.setRowHeight();
                }
            }
        }
        return convertView;
    }

    public void setTextSize(int textSize) {
    	this.textSize = textSize;
    }
    
    /**
     * Holds the row object so that a recycled view gives it back through its tag.
     */
    static class ViewHolder {
        FirstLetterListRow entry;
    }
}
