/*
 * Shows version files as an expandable list. Each group row lists a file's absolute path with its
 * size, and each child row lists a book name with its size. All rows, counts and groups are read
 * on demand from the static VersionFileManagement.versionFile model, and IDs are plain positions.
 * Recycled rows from convertView get the Theme colors and fresh text on every bind. displaySize
 * formats byte counts in binary units, truncated after one decimal digit.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ExpandableVersionFileListAdapter extends BaseExpandableListAdapter {
    Paint paint = null;
    /**
     * When true, collapsed groups get the right-to-left collapsed indicator icon.
     */
    boolean bRTL = false;
    private static final int[] EMPTY_STATE_SET = {};

    private static final int[] GROUP_EXPANDED_STATE_SET =
            {android.R.attr.state_expanded};

    /**
     * Index 0 is the empty state for a collapsed group and index 1 the expanded state.
     * getGroupView applies one of them to the indicator drawable.
     */
    private static final int[][] GROUP_STATE_SETS = {
            EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET // 1
    };

    private final Context context;

    public ExpandableVersionFileListAdapter(Context context) {
        this.context = context;
    }

    @Override

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        final LayoutInflater inf = BART.BARTActivity.getLayoutInflater();
        // Only new rows are inflated; recycled rows keep their layout and get only new colors and
        // text.
        if (convertView == null)
            convertView = inf.inflate(R.layout.child_file_item, null);
        convertView.setBackgroundColor(Theme.colorBackground);
        convertView.setDrawingCacheBackgroundColor(Theme.colorBackground);
        CustomFileView mChildFileView = (CustomFileView) convertView.findViewById(R.id.childfilename);

        mChildFileView.setTextSize(25.0f);
        mChildFileView.setTextColor(Theme.colorText);
        mChildFileView.setBackgroundColor(Theme.colorBackground);
        mChildFileView.setHighlightColor(Theme.colorBackground);
        mChildFileView.setHintTextColor(Theme.colorBackground);
        // The child text is the book name followed by its formatted size, both taken from the same
        // model entry.
        mChildFileView.setText(
                VersionFileManagement.versionFile.getChild(groupPosition, childPosition).book + " " +
                        displaySize(VersionFileManagement.versionFile.getChild(groupPosition, childPosition).size));

        return convertView;
    }

    @Override

    public int getChildrenCount(int groupPosition) {
        return VersionFileManagement.versionFile.getChildren(groupPosition).size();
    }

    @Override

    public Object getGroup(int groupPosition) {
        return VersionFileManagement.versionFile.getGroup(groupPosition);
    }

    @Override

    public int getGroupCount() {
        return VersionFileManagement.versionFile.groupList.size();
    }

    @Override

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.group_file_item, null);

        }
        convertView.setBackgroundColor(Theme.colorBackground);
        convertView.setDrawingCacheBackgroundColor(Theme.colorBackground);
        final View v = convertView.findViewById(R.id.explist_indicator);
        if(v!=null) {
            final ImageView si = (ImageView) v;
            final int NumChildren = getChildrenCount(groupPosition);
            // Childless groups hide the indicator but keep its space, so paths line up with the
            // other groups.
            if (NumChildren == 0) {
                si.setVisibility(View.INVISIBLE);
            } else {
                si.setVisibility(View.VISIBLE);
                si.setImageResource(isExpanded ? R.drawable.expander_ic_maximized : bRTL ? R.drawable.expander_ic_minimized_rtl : R.drawable.expander_ic_minimized);
                // Puts the indicator drawable into the expanded or empty state so a state-aware
                // drawable matches the group's state.
                si.getDrawable().setState(GROUP_STATE_SETS[isExpanded ? 1 : 0]);
            }
        }
        // Full width with weight 1 makes the path text fill the space its LinearLayout parent has
        // left.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        CustomFileView mGroupFileView = (CustomFileView) convertView.findViewById(R.id.groupfilename);
        mGroupFileView.setTextSize(20.0f);
        mGroupFileView.setBackgroundColor(Theme.colorBackground);
        mGroupFileView.setTextColor(Theme.colorText);
        mGroupFileView.setHighlightColor(Theme.colorBackground);
        mGroupFileView.setHintTextColor(Theme.colorBackground);
        mGroupFileView.setPadding(10, 10, 10, 10);
        mGroupFileView.setLayoutParams(lp);
        // The group text is the file's absolute path followed by the formatted size.
        String s = VersionFileManagement.versionFile.getGroup(groupPosition).file.getAbsolutePath()+" "+displaySize(VersionFileManagement.versionFile.getGroup(groupPosition).size);;
        displaySize(VersionFileManagement.versionFile.getGroup(groupPosition).size);
        mGroupFileView.setText(s);
        return convertView;
    }

    /**
     * Colors the clicked row blue and returns false. The adapter interface does not call it, so it
     * acts only when invoked directly.
     */
    public boolean onGroupClick(final ExpandableListView parent, final View v,
                                int groupPosition, final long id) {
        v.setBackgroundColor(Color.BLUE);
        return false;
    }

    /**
     * Divides by the largest binary unit the size reaches, as a float, then keeps only one digit
     * after the decimal point, dropping the rest without rounding. Example: 3,500,000 bytes is
     * about 3.34 Mb and prints as "3.3 Mb". 2048 prints as "2.0 Kb". 700 has no decimal point and
     * prints as "700 bytes".
     */
    public static String displaySize(long size) {
        String s;
        String unit;
        if (size >= 1024 * 1024 * 1024) {
            s = "" + ((float) size / (1024f * 1024f * 1024f));
            unit = "Gb";
        } else if (size >= 1024 * 1024) {
            s = "" + ((float) size / (1024f * 1024f));
            unit = "Mb";
        } else if (size >= 1024) {
            s = "" + ((float) size / (1024f));
            unit = "Kb";
        } else {
            s = "" + size;
            unit = "bytes";
        }
        // trim output to tenths
        int i = s.indexOf(".");
        if(i>=0 && s.length()>i+2)
            s=s.substring(0,i+2);
        return s + " " + unit;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns an empty string instead of the model entry; getChildView reads the model itself.
        return "";
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Position IDs are reported as stable, so they match the same file only while the model's
        // order holds.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
