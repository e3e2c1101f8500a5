/*
 * Feeds a list of verse reference strings to a list view, with one VerseListRow inside each row
 * view. A new row view is inflated from the draggable or the plain layout, depending on the flag
 * given at construction. A recycled row view reloads only when its reference differs. Remove, drop
 * and setRef change the caller's list in place, with no change notification here.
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

public final class DragNDropVerseListAdapter extends BaseAdapter implements RemoveListener, DropListener
{
	public static boolean displayDragIcon=true;
	public static int iconWidth=75;
  private ArrayList<String> mContent;
  private LayoutInflater mInflater;

  private int textSize=14;
  private boolean bDragNDrop = true;
  
  
  public DragNDropVerseListAdapter(Context context, ArrayList<String> content)
  {
    init(context, content);
  }

  public DragNDropVerseListAdapter(Context context, ArrayList<String> content, boolean bDragNDrop)
  {
	this.bDragNDrop = bDragNDrop;
    init(context, content);
  }

  private void init(Context context, ArrayList<String> content)
  {
    mInflater = LayoutInflater.from(context);
    mContent = content;
  }

  public int getCount()
  {
    return mContent.size();
  }

  public String getItem(int i)
  {
    return mContent.get(i);
  }

  public long getItemId(int i)
  {
    return i;
  }

  static class ViewHolder
  {
	VerseListRow verse;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;

    if (convertView == null)
    {
    	BART.debug("DragNDropVerseListAdapter getView", "getView new at posn="+position+" ref="+(String) mContent.get(position), Level.INFO);
	  if (bDragNDrop) {
		  convertView = mInflater.inflate(R.layout.dragitemverse, null);
	  } else {
		  convertView = mInflater.inflate(R.layout.itemverse, null);
	  }

	  // Row sizes are reset when the row at position 0 is created, before its VerseListRow is
	  // built.
	  if (position==0) {
		  VerseListRow.setVerseListRowSizes(0);
	  }

      holder = new ViewHolder();
      holder.verse = new VerseListRow(convertView.getContext(), (String) mContent.get(position));
      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
      ((LinearLayout) convertView).addView(holder.verse, llp);
      

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
      // Only the part before the first comma is compared with the row's reference. "John 3:16,x"
      // is compared as "John 3:16", but the full entry is passed to setRef on a mismatch.
      String ref = (String) mContent.get(position);
      if (ref.contains(",")) {
    	  ref = ref.substring(0, ref.indexOf(","));
      }
      if (!holder.verse.ref.equals(ref)) {
    	  BART.debug("DragNDropVerseListAdapter getView", "getView old at posn="+position+" ref="+ref+" does not match "+holder.verse.ref, Level.INFO);
    	  holder.verse.setRef((String) mContent.get(position), true);
      } else {
    	  BART.debug("DragNDropVerseListAdapter getView", "getView old at posn="+position+" ref="+ref+" does match "+holder.verse.ref, Level.INFO);
    	  // A recycled row with the same reference only has its height recomputed, and only while
    	  // list scaling is in progress.
    	  if (BART.bScaleVerseListInProgress) {
    		  holder.verse.setRowHeight();
    	  }
      }
    }
    return convertView;
  }

public void onRemove(int which) {
  // Indexes out of range are ignored, and setRef applies the same bound.
  if ((which < 0) || (which >= mContent.size()))
    return;
  mContent.remove(which);
}

public void setRef(int which, String ref) {
	  if ((which < 0) || (which >= mContent.size()))
		    return;
	  mContent.set(which, ref);
}

/**
 * Moves one entry by removing it and then inserting it at the target: [A, B, C] with from 0 and to
 * 2 becomes [B, C, A].
 */
public void onDrop(int from, int to) {
  String temp = mContent.get(from);
  mContent.remove(from);
  mContent.add(to, temp);
}

public void setTextSize(int i) {
	textSize = i;
}
}
