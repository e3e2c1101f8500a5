/*
 * Spinner subclass that replaces the standard dropdown with an AlertDialog single-choice list
 * whose window is sized and placed by hand. The constructors fix the popup height and window
 * offsets, either derived from the BART.BARTActivity view size or passed in. performClick then
 * measures the widest item at the adapter's dropdown text size, and builds, shows and positions
 * the dialog. The wrapped DropDownAdapter supplies the dialog rows from the adapter's dropdown
 * views, and an open dialog is dismissed when the spinner leaves its window.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class CustomSpinner extends Spinner {
	  /**
	   * Dialog shown by performClick; a new one is built on every click.
	   */
	  private AlertDialog mPopup;

	  private int height;
	  private int width;
	  private int x;
	  private int y;
      /**
       * Only LEFT and RIGHT change the popup placement in performClick; any other value keeps the
       * x offset set by the constructor.
       */
      private int gravity = Gravity.CENTER_HORIZONTAL; 
	  
	  public CustomSpinner(Context context) {
		  super(context);
		    // Default placement in integer arithmetic: viewWidth 800 and viewHeight 900 give
		    // height 600, x = (800-400)/2+20 = 220 and y = (600-900)/2+10 = -140.
		    height = BART.BARTActivity.viewHeight*2/3;
		    width = 400;
		    x = (BART.BARTActivity.viewWidth - width)/2 + 20;
		    y = (height - BART.BARTActivity.viewHeight)/2+10;
	  }
	  
	  public CustomSpinner(Context context, int gravity, int w, int h) {
		    super(context);
		    height = h;
		    width = w;
		    x = 0;
		    y = 0;
		    LinearLayout.LayoutParams newspinnerparams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		    this.gravity = gravity;
		    // The layout gravity is always centered; the gravity argument only steers the popup
		    // offset in performClick.
		    newspinnerparams.gravity = Gravity.CENTER_HORIZONTAL; 
		    this.setLayoutParams(newspinnerparams);
	  }

	  
	  public CustomSpinner(Context context, int x, int y, int w, int h) {
	    super(context);
	    height = h;
	    width = w;
	    this.x = x;
	    this.y = y;
	    LinearLayout.LayoutParams newspinnerparams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
	    this.gravity = Gravity.CENTER_HORIZONTAL; 
	    newspinnerparams.gravity = Gravity.CENTER_HORIZONTAL; 
	    this.setLayoutParams(newspinnerparams);
	  }

	  
	  @Override
	  protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	  }

	  @Override
	  protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Dismissing here keeps the dialog from outliving the view; mPopup is cleared only when
	    // the dialog was still showing.
	    if (mPopup != null && mPopup.isShowing()) {
	      mPopup.dismiss();
	      mPopup = null;
	    }
	  }

	  @Override
	  public boolean performClick() {
	    Context c = getContext();
	    AlertDialog.Builder build = new AlertDialog.Builder(c);
	    
	    CharSequence title = getPrompt();
	    if (title != null) {
	      build.setTitle(title);
	    }
	    
	    // Width is recomputed on each click as the widest item text in pixels, with a floor of 10,
	    // so the constructor's width is overwritten.
	    width = 10;
	    Paint maxSize = new Paint();
	    // The cast requires the adapter to be a CustomSpinnerAdapter; any other adapter throws
	    // ClassCastException here.
	    CustomSpinnerAdapter adapter = (CustomSpinnerAdapter)getAdapter();
	    maxSize.setTextSize(adapter.getSpinnerDropDownTextSize());
	    for (int i=0;i<adapter.getCount();i++){
	    	int w = (int) maxSize.measureText(adapter.getItem(i));
	    	if (w>width)
	    		width = w;
	    }

	    // The spinner itself is the click listener, so Spinner's DialogInterface.OnClickListener
	    // handling applies the chosen row, and the current selection starts checked.
	    mPopup = build.setSingleChoiceItems(
	        new DropDownAdapter(getAdapter()), getSelectedItemPosition(),
	        this).show();
	    mPopup.getListView().setBackgroundColor(Theme.colorBackground);
	  
	    DisplayMetrics dm= getResources().getDisplayMetrics();

	      WindowManager.LayoutParams p= mPopup.getWindow().getAttributes();
          // For LEFT or RIGHT gravity, x is replaced by an offset from the measured width:
          // viewWidth 1000 and width 300 give -710 or 710.
          int extraWidth = (int) (50 * dm.density);
          if (gravity == Gravity.LEFT)
        	  x = - (BART.BARTActivity.viewWidth - width + 10);
          else if (gravity == Gravity.RIGHT)
        	  x = BART.BARTActivity.viewWidth - width + 10; 
	      p.height= height;
	      // The measured width is scaled by density and given a 50 dp allowance: density 2 and
	      // width 300 give 100 + 600 = 700 pixels.
	      p.width= extraWidth + (int) (dm.density * width);
	      p.x = x;
	      p.y = y;
	      p.horizontalMargin =0;
	      p.verticalMargin =0;
	      mPopup.getWindow().setAttributes(p);
	      
	    return true;
	  }
	  
	  public void setPopupHeight(int h) {
		  height = h;
	  }
	  
	  /**
	   * Adapts any SpinnerAdapter to the ListAdapter the dialog needs. A null adapter behaves as
	   * an empty list, and rows are always enabled and of a single view type.
	   */
	  private static class DropDownAdapter implements ListAdapter, SpinnerAdapter {
	    private SpinnerAdapter mAdapter;

	    /**
	     * Creates a new ListAdapter wrapper for the specified SpinnerAdapter.
	     */
	    public DropDownAdapter(SpinnerAdapter adapter) {
	      mAdapter = adapter;
	    }

	    // ListAdapter & SpinnerAdapter methods
	    public int getCount() {
	      return (mAdapter == null) ? 0 : mAdapter.getCount();
	    }

	    public Object getItem(int position) {
	      return (mAdapter == null) ? null : mAdapter.getItem(position);
	    }

	    public long getItemId(int position) {
	      return (mAdapter == null) ? -1 : mAdapter.getItemId(position);
	    }

	    /**
	     * Dialog rows come from the dropdown views, so they use the adapter's dropdown styling
	     * rather than the closed-spinner view.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	      return getDropDownView(position, convertView, parent);
	    }

	    public View getDropDownView(int position, View convertView,
	        ViewGroup parent) {
	      return (mAdapter == null) ? null : mAdapter.getDropDownView(position,
	          convertView, parent);
	    }

	    public boolean hasStableIds() {
	      return (mAdapter != null) && mAdapter.hasStableIds();
	    }

	    public void registerDataSetObserver(DataSetObserver observer) {
	      if (mAdapter != null) {
	        mAdapter.registerDataSetObserver(observer);
	      }
	    }

	    public void unregisterDataSetObserver(DataSetObserver observer) {
	      if (mAdapter != null) {
	        mAdapter.unregisterDataSetObserver(observer);
	      }
	    }

	    // ListAdapter-only methods
	    public boolean areAllItemsEnabled() {
	      return true;
	    }

	    public boolean isEnabled(int position) {
	      return true;
	    }

	    public int getItemViewType(int position) {
	      return 0;
	    }

	    public int getViewTypeCount() {
	      return 1;
	    }

	    public boolean isEmpty() {
	      return getCount() == 0;
	    }
	}

  
}
