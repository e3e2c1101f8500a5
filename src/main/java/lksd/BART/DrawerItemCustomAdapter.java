/*
 * Supplies the rows of a navigation drawer list from a fixed array of drawer items, each holding a
 * name, an icon resource and a checked flag. getView builds a new row on each call from the item
 * at that position. SetChecked changes the flags that later getView calls read.
 */
package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.logging.Level;

public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

    Context mContext;
    int layoutResourceId;
    ObjectDrawerItem data[] = null;

    /**
     * Indices at or past the end of the array are ignored, and the list is not redrawn here.
     */
    public void SetChecked(int inx, boolean bChecked){
        if(inx<data.length)
            data[inx].checked = bChecked;
    }
    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View listItem;
        final ObjectDrawerItem objectItem = data[position];
        // The context must be an Activity, because its layout inflater is reached through a cast.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        try {
            // A fresh row is inflated on every call, and convertView is never reused.
            listItem = inflater.inflate(layoutResourceId, parent, false);
        }
        catch ( Throwable e ) {
            Log.e("DrawerItemCustomAdapter","Inflating position " + position + " item=" + objectItem.name + " Error: " + e);
            BART.debug("DrawerItemCustomAdapter", "Error: " + e, Level.SEVERE);
            // When inflation fails, the error is logged and null is returned for this position.
            return null;
        }
        try {
            ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.imageViewIcon);
            TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);
            CheckBox checkBoxView = (CheckBox) listItem.findViewById(R.id.checkBoxView);
            // Layouts with a checkbox show the name and checked state on it. Layouts without one
            // mark a checked item with a dark gray background instead.
            if(checkBoxView!=null) {
                checkBoxView.setText(objectItem.name);
                checkBoxView.setChecked(objectItem.checked);
                checkBoxView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0){
                        // Clicking the checkbox passes the row position to the main activity's
                        // menu handler.
                        BART.BARTActivity.clickViewMenuItem(position);
                    }
                });
            }else if(objectItem.checked)
                    listItem.setBackgroundColor(Color.DKGRAY);

            // A negative icon value means no icon is set.
            if(imageViewIcon!=null && objectItem.icon>=0)
                imageViewIcon.setImageResource(objectItem.icon);
            if(textViewName!=null)
                textViewName.setText(objectItem.name);
        }
        catch ( Throwable e ) {
            // Binding errors are logged, but the partly filled row is still returned.
            Log.e("DrawerItemCustomAdapter","Setting items position " + position + " item=" + objectItem.name + " Error: " + e);
            BART.debug("DrawerItemCustomAdapter", "Error: " + e, Level.SEVERE);
        }
        return listItem;
    }
}
