/*
 * String ArrayAdapter that styles two kinds of views, both inflated from the platform
 * simple_spinner_item layout: the collapsed spinner view from getView and the list rows from
 * getDropDownView. Setters store text size, color, background and padding for later bindings. They
 * also apply the value at once to the most recently bound TextView of that kind, kept in
 * tvMainText or tvDropDown. CustomSpinner reads the dropdown text size back to measure its popup
 * width.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    // Your sent context
    Context context;
    // Your custom values for the spinner
    ArrayList<String> items = new ArrayList<String>();
	TextView tvMainText;
	TextView tvDropDown;
	/**
	 * Both colors stay 0, which is fully transparent, until the color setters are called.
	 */
	int tvMainTextColor;
	int tvDropDownColor;
	private int textSize = 16;
	private int textSizeDropDown = 16;
	/**
	 * Padding is 20 pixels on each side for both view kinds until the padding setters replace it.
	 */
	Rect spinnerRect = new Rect(20, 20, 20, 20);
	Rect spinnerDDRect = new Rect(20, 20, 20, 20);
    int tvDropDownBGColor;
    boolean bRTL = false;
    
    public CustomSpinnerAdapter(final Context context, final int textViewResourceId, final ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        this.context = context;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
            
        // A recycled view is reused as it is. Text, padding, size and colors are set again on
        // every binding, so each styled property must be applied here.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }
        
        // Keeping the last bound row lets the drop-down setters restyle it immediately.
        tvDropDown = (TextView) convertView.findViewById(android.R.id.text1);
        tvDropDown.setText(items.get(position));        
        // set padding to spinner entries
        tvDropDown.setPadding(spinnerDDRect.left, spinnerDDRect.top, spinnerDDRect.right, spinnerDDRect.bottom);  
        
        tvDropDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDropDown);
        tvDropDown.setTextColor(tvDropDownColor);
        tvDropDown.setBackgroundColor(tvDropDownBGColor);
        
        return convertView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) { 
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }
        
        tvMainText = (TextView) convertView.findViewById(android.R.id.text1);
        tvMainText.setText(items.get(position));
        tvMainText.setTextColor(tvMainTextColor);
        tvMainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // bRTL right-aligns only the collapsed text; drop-down rows are not affected.
        tvMainText.setGravity(bRTL?Gravity.RIGHT:Gravity.LEFT);
        
        // set padding to spinner entries
        tvMainText.setPadding(spinnerRect.left, spinnerRect.top, spinnerRect.right, spinnerRect.bottom);      
        
        return convertView;
    }
    public void setSpinnerGravity(boolean bRTL){
    	this.bRTL = bRTL;
    }
    public void setSpinnerTextSize(int sz){
    	if (tvMainText != null)
    		tvMainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
    	textSize = sz;
    }
    public int getSpinnerTextSize(){
    	return textSize;
    }
    /**
     * Height is not stored, so it reaches only the most recently bound view and is lost when that
     * view is bound again.
     */
    public void setHeight(int ht){
    	if (tvMainText != null)
    		tvMainText.setHeight(ht);
    }
    public void setTextColor(int color){
    	if (tvMainText != null)
    		tvMainText.setTextColor(color);
    	tvMainTextColor = color;
    }
    public void setTextColorDropDown(int color){
    	if (tvDropDown != null)
    		tvDropDown.setTextColor(color);
    	tvDropDownColor = color;
    }
    public void setDropDownBGColor(int color){
    	if (tvDropDown != null)
    		tvDropDown.setBackgroundColor(color);
    	tvDropDownBGColor = color;
    }
    public void setSpinnerDropDownTextSize(int sz){
    	if (tvDropDown != null)
    		tvDropDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
    	textSizeDropDown = sz;
    }
    public int getSpinnerDropDownTextSize(){
    	return textSizeDropDown;
    }
    /**
     * A new Rect is taken on each call and applies from the next getView binding; views already
     * shown keep their padding.
     */
    public void setSpinnerPadding(int left, int top, int right, int bottom){
    	spinnerRect = new Rect(left, top, right, bottom);
    }
    public void setSpinnerDropDownPadding(int left, int top, int right, int bottom){
    	spinnerDDRect = new Rect(left, top, right, bottom);
    }
      

  }
