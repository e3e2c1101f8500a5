package lksd.BART;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter over the version names shown in Settings, one text row per name. The first layout and
 * text view id given are used for every row. onRemove and onDrop only change the list, so callers
 * must refresh the view.
 */
public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener
{
  private int[] mIds;
  private int[] mLayouts;
  private LayoutInflater mInflater;
  private ArrayList<String> mContent;

  private int textSize=14;

  public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content)
  {
    mInflater = LayoutInflater.from(context);
    mIds = itemIDs;
    mLayouts = itemLayouts;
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
    // Ids are positions, so they change after a drop or removal.
    return i;
  }

  static class ViewHolder
  {
    TextView text;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;

    if (convertView == null)
    {
      convertView = mInflater.inflate(mLayouts[0], null);

      holder = new ViewHolder();
      holder.text = (TextView) convertView.findViewById(mIds[0]);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.text.setText(mContent.get(position));
    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    holder.text.setTextColor(Theme.colorText);

    return convertView;
  }

public void onRemove(int which) {
  // Out-of-range indices are ignored.
  if ((which < 0) || (which >= mContent.size()))
    return;
  mContent.remove(which);
}

/**
 * The target index applies after removal: [A,B,C] from 0 to 2 gives [B,C,A].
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
