package lksd.BART;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Lists glossary words, each row a GlossaryListRow added into an inflated itemverse layout.
 */
public final class GlossaryListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ArrayList<String> mContent;
	public static int iconWidth = 75;
	private int textSize = 14;

	public GlossaryListAdapter (Context context,
								ArrayList<String> content)
	{
		init(context, content);
	}

	private void init (Context context,
					   			ArrayList<String> content)
	{
		mInflater = LayoutInflater.from(context);

		// The list is held, not copied; getCount and getItem follow its current contents.
		mContent = content;
	}

	public int getCount()
	{
		return mContent.size();
	}

	public String getItem(int position)
	{
		return mContent.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A ViewHolder keeps a reference to the row's glossary entry view.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need to re-inflate it. We only inflate a new View when the
		// convertView supplied by ListView is null.

		if (convertView == null)
		{

			BART.debug("GlossaryListAdapter getView", 
					"getView new at posn="+position+" word="+mContent.get(position), Level.INFO);
			convertView = mInflater.inflate(R.layout.itemverse, null);
			if (position == 0) {
				// a new list is being shown, so reset the row sizes.
				GlossaryListRow.setGlossaryListRowSizes (0);
			}
			// Creates a ViewHolder and stores the entry view in it.
			holder = new ViewHolder();
			// The row is built for the word at inflation time, so recycled rows must be re-pointed
			// below.
			holder.entry = new GlossaryListRow (convertView.getContext(), mContent.get(position)); 
			LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			((LinearLayout)convertView).addView(holder.entry,lpb);

			convertView.setTag(holder);
		}
		else
		{
			// Get the ViewHolder back to get fast access to the entry view.

			holder = (ViewHolder) convertView.getTag();
			// a reused row may still show another word
			String def = mContent.get(position);
			// Only a row showing a different word is reloaded via setWord.
			if (!holder.entry.glossaryWord.equals(def)) {
				BART.debug ("glossaryListAdapter getView",
						"getView old at posn="+position+" word="+def+" does not match "+holder.entry.glossaryWord,
						Level.INFO);
				holder.entry.setWord (mContent.get(position));
			} else {
				BART.debug ("glossaryListAdapter getView",
					"getView old at posn="+position+" word="+def+" does match "+holder.entry.glossaryWord,
						Level.INFO);
				// While verse-list scaling is in progress, matching rows still recompute their
				// height to take the new size.
				if (BART.bScaleVerseListInProgress)
					holder.entry.setRowHeight();
			}
		}

		return convertView;
	}

	static class ViewHolder
	{
		GlossaryListRow entry;
	}

	public void setTextSize (int size) {
		textSize = size;
	}

}
