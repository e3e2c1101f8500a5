/*
 * Shows a version's outline as an expandable list. Each group and child row passes the words and
 * advances of one outline entry to a custom text view. The text size comes from the version's
 * interface font, and rows are aligned for right-to-left text when the version is right-to-left.
 * The constructor picks the version once: the lower pane's when the layout is split and the main
 * pane was not last touched, otherwise the main pane's. Every later call reads that version's
 * outline, and item IDs are the positions themselves.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.logging.Level;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    Paint paint = null;
    private final Context context;
    private static final int[] EMPTY_STATE_SET = {};

    private static final int[] GROUP_EXPANDED_STATE_SET =
            {android.R.attr.state_expanded};

    private static final int[][] GROUP_STATE_SETS = {
            EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET // 1
    };

    Version version;

    public ExpandableListAdapter(final Context context) {
        this.context = context;
        // This choice is fixed for the adapter's lifetime. Later changes to the split or
        // last-touched flags do not move an existing adapter to the other pane.
        version = BART.bSplitLayout && !BART.bLastTouchedMain ? BART.mainViewLower.version : BART.mainView.version;
    }

    @Override

    public Object getChild(final int groupPosition, final int childPosition) {
        // Unlike the file adapters, this returns the actual outline child entry.
        return version.outline.getChild(groupPosition, childPosition);
    }

    @Override

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, final ViewGroup parent) {

        final LayoutInflater inf = BART.BARTActivity.getLayoutInflater();
        if (convertView == null)
            convertView = inf.inflate(R.layout.child_item, null);
        convertView.setBackgroundColor(Theme.colorBackground);
        convertView.setDrawingCacheBackgroundColor(Theme.colorBackground);
        CustomTextView mChildTextView = (CustomTextView) convertView.findViewById(R.id.childname);

        // Without an interface font, child text uses a fixed 12sp; otherwise it uses the version's
        // own size.
        if (version.interfaceFont == null)
            mChildTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        else
            mChildTextView.setTextSize(version.interfaceFontTextSize);
        mChildTextView.setTextColor(Theme.colorText);
        mChildTextView.setBackgroundColor(Theme.colorBackground);
        mChildTextView.setHighlightColor(Theme.colorBackground);
        mChildTextView.setHintTextColor(Theme.colorBackground);
        mChildTextView.setGravity(version.bRTL ? Gravity.RIGHT : Gravity.LEFT);
        // Children are indented 40 on the reading-start side and 10 on the other: on the left for
        // left-to-right text, on the right for right-to-left.
        mChildTextView.setPadding(version.bRTL ? 10 : 40, 10, version.bRTL ? 40 : 10, 10);
        mChildTextView.setWords(version.outline.getChild(groupPosition, childPosition).words,
                version.outline.getChild(groupPosition, childPosition).advances);
        mChildTextView.setText("child");

        return convertView;
    }

    @Override

    public int getChildrenCount(final int groupPosition) {
        try {
            return version.outline.getChildren(groupPosition).size();
        }catch(Exception e){
            BART.debug(ExpandableListAdapter.class.getName() + " getChildrenCount", "Group " + groupPosition, Level.INFO);
            return 0;
        }
    }

    @Override

    public Object getGroup(final int groupPosition) {
        return version.outline.getGroup(groupPosition);
    }

    @Override

    public int getGroupCount() {
        return version.outline.groupList.size();
    }

    @Override

    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, final ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The right-to-left layout is chosen only at inflation. The version is fixed for each
            // adapter, so recycled rows already have the matching layout.
            convertView = infalInflater.inflate( version.bRTL ? R.layout.group_item_rtl : R.layout.group_item, null);

        }
        convertView.setBackgroundColor(Theme.colorBackground);
        convertView.setDrawingCacheBackgroundColor(Theme.colorBackground);
        final View v = convertView.findViewById(R.id.explist_indicator);
        if(v!=null) {
            final ImageView si = (ImageView) v;
            final int NumChildren = getChildrenCount(groupPosition);
            // A group with no children keeps an invisible indicator, which holds its space so
            // group text lines up.
            if (NumChildren == 0) {
                si.setVisibility(View.INVISIBLE);
            } else {
                si.setVisibility(View.VISIBLE);
                si.setImageResource(isExpanded ? R.drawable.expander_ic_maximized : version.bRTL ? R.drawable.expander_ic_minimized_rtl : R.drawable.expander_ic_minimized);
                // Sets the indicator drawable to the expanded or empty state set to match the
                // group's expansion.
                si.getDrawable().setState(GROUP_STATE_SETS[isExpanded ? 1 : 0]);
            }
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        CustomTextView mGroupTextView = (CustomTextView) convertView.findViewById(R.id.groupname);
        if(version.interfaceFont==null)
            mGroupTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        else
        mGroupTextView.setTextSize(version.interfaceFontTextSize*5/4);
        mGroupTextView.setBackgroundColor(Theme.colorBackground);
        mGroupTextView.setTextColor(Theme.colorText);
        mGroupTextView.setHighlightColor(Theme.colorBackground);
        mGroupTextView.setHintTextColor(Theme.colorBackground);
        mGroupTextView.setGravity(version.bRTL ? Gravity.RIGHT : Gravity.LEFT);
        mGroupTextView.setPadding(10, 10, 10, 10);
        mGroupTextView.setLayoutParams(lp);
        mGroupTextView.setWords(version.outline.getGroup(groupPosition).words, version.outline.getGroup(groupPosition).advances);
        mGroupTextView.setText("group");
        return convertView;
    }

    /**
     * Paints the clicked row blue and returns false. It only takes effect if some caller invokes
     * it, because the adapter interface does not call it.
     */
    public boolean onGroupClick(final ExpandableListView parent, final View v,
                                final int groupPosition, final long id) {
        v.setBackgroundColor(Color.BLUE);
        return false;
    }


    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }
}
