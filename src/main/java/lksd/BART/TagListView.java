/*
 * Builds the screen for named verse lists: a top bar with a spinner of list names from
 * BART.tagList and Add, Copy and Delete/Clear buttons, above a list view of the selected list's
 * references. Choosing a list in the spinner calls clickedSelectButton, which runs UpdateListTask.
 * That task copies the list's references in the background and swaps a fresh adapter into the
 * static listView. Tapping a row moves the main view to that reference, and long-clicking offers
 * to remove it. Pinch gestures or the minus and equals keys change BART.verseListScaleFactor.
 * Edits are saved through BART.BARTActivity.writeVerseList and BART.WriteOptions.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * The constructor builds its own LinearLayout tree and installs it with setContentView on
 * BART.BARTActivity, so the visible screen is that tree rather than this View's own drawing.
 */
public class TagListView extends View {

	/**
	 * The selected item is the name of the list on show; the click, copy and delete handlers read
	 * their list name from here rather than from BART.currentList.
	 */
	Spinner spinner;

	String word;
	/**
	 * Holds the list names in spinner order; the add, copy and delete paths add or remove names
	 * here alongside BART.tagList so positions and keys stay matched.
	 */
	CustomSpinnerAdapter wladapter;
	Context ctx;
	int wordNbr,charNbr;
	/**
	 * Kept as a field so clickedSelectButton can relabel it to Clear for the History list and
	 * Delete for every other list.
	 */
	Button deleteListBtn;

	InputMethodManager imm;
	
	/**
	 * Screen size in pixels at construction, used for the minimum widths and the list's minimum
	 * height.
	 */
	private int viewWidth;
	private int viewHeight;
	
    /**
     * Chooses between a drag-and-drop list of reference strings (listRefs, ddAdapter) and a
     * RowAdapter over VerseListRow views (listRows); it starts true and nothing in this class
     * assigns it.
     */
    private boolean bDragable = true;
    /**
     * Replaced by UpdateListTask.onPostExecute on every rebuild; the drop, remove and long-click
     * paths act on whichever adapter is current.
     */
    DragNDropVerseListAdapter ddAdapter;
    /**
     * The string list given to DragNDropVerseListView at construction; it is cleared at the start
     * of each rebuild and when a list is added.
     */
    private ArrayList<String> listRefs;
    private ArrayList<VerseListRow> listRows;
    /**
     * While true, onPreExecute skips recomputing verseWidth and row sizes.
     */
    private boolean bPostponeUpdate = true;

    private ScaleGestureDetector mScaleDetector;    
    /**
     * Set when a pinch or zoom key changes the scale during the current touch gesture; it blocks
     * the long-click dialog and makes masterLL swallow that gesture's ACTION_UP.
     */
    boolean bScaleDone = false;
    
    /**
     * Width left for verse text beside the drag icon; computed once when the class loads and
     * recomputed by rebuildList.
     */
    public static int verseWidth = BART.viewWidth - DragNDropVerseListAdapter.iconWidth;
    
    /**
     * Static so UpdateListTask and the listeners reach it as TagListView.listView; each
     * constructor call replaces it.
     */
    public static ListView listView;

	/**
	 * Progress and dismiss debug messages log milliseconds elapsed since this view was built.
	 */
	long startTime = System.currentTimeMillis(); // measure how long it takes
												// to build the list

	
	private DropListener mDropListener =
	        new DropListener() {
	        // Keeps the adapter and the stored list in the same order by applying the same
	        // remove-then-insert to both. For [A,B,C,D] with from=0 and to=2, removing A gives
	        // [B,C,D], and inserting at 2 gives [B,C,A,D]. The result is then written to storage.
	        public void onDrop(int from, int to) {
	            ArrayList<String> currentVerseList = BART.tagList.get(BART.currentList);
	            
	            // Passes whenever ddAdapter is non-null, since the field's declared type already
	            // matches.
	            if(ddAdapter instanceof DragNDropVerseListAdapter){
	                ddAdapter.onDrop(from, to);
	                BART.debug("Dropped verse list entry " + from + " on " + to);
	                
	                // also move entry in verse list
                    // First, get vref
                    String vref = currentVerseList.get(from);
                    // Then remove it from the list
                    currentVerseList.remove(from);
                    // Then re-add it in proper place
                    currentVerseList.add(to, vref);
	                
	                // Row sizes are reset before notifying, so the reordered rows are measured
	                // again.
	                VerseListRow.setVerseListRowSizes(0);
	                ddAdapter.notifyDataSetChanged();
	                listView.invalidateViews();
	                
	                // now save these changes!
	                BART.BARTActivity.writeVerseList(BART.currentList);
	            }
	       }
	    };
	
	private RemoveListener mRemoveListener =
	        new RemoveListener() {
	        // Removes the entry only from the drag adapter and redraws; BART.tagList and the saved
	        // file are not touched on this path.
	        public void onRemove(int which) {
	            if(ddAdapter instanceof DragNDropVerseListAdapter) {
                    ((DragNDropVerseListAdapter)ddAdapter).onRemove(which);
                    listView.invalidateViews();
	            }
	       }
	    };
	

	private DragListener mDragListener =
	        new DragListener() {

				// Highlight colour put behind the row while it is being dragged.
				int backgroundColor = 0xE0103010;
		        // Saved at drag start and restored at drag stop; one field serves one drag at a
		        // time.
		        int defaultBackgroundColor;
		            
		        public void onDrag(int x, int y, ListView listView) {
                } 
		        
		        // Hides the row left in place, recolours it and hides its icon if the row layout
		        // has one; onStopDrag undoes each step.
		        public void onStartDrag(View itemView) {
		            itemView.setVisibility(View.INVISIBLE);
		            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
		            itemView.setBackgroundColor(backgroundColor);
                    ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
                    if (iv!=null) iv.setVisibility(View.INVISIBLE);
                } 

		        public void onStopDrag(View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                    ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
                    if (iv!=null) iv.setVisibility(View.VISIBLE);
                }
	};

	/**
	 * Adapter whose items are the row views themselves, so each list entry owns one VerseListRow
	 * view instance.
	 */
	public class RowAdapter extends BaseAdapter {

		private Context context;
		private List<VerseListRow> elements;

		public RowAdapter(Context c, List<VerseListRow> elements) {
			this.elements = elements;
			context = c;
		}

		public void setRows(List<VerseListRow> elements) {
			this.elements = elements;
		}

		public void addItem() {
			elements.add(null);
		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}
		
		public void remove(int position){
			elements.remove(position);
		}
		
		/**
		 * Changes the reference shown by the existing row view at that position, without replacing
		 * the view.
		 */
		public void set(int position, String ref){
			elements.get(position).setRef(ref, true);
		}

		/**
		 * Item ids are simply positions, so ids shift when rows are removed.
		 */
		public long getItemId(int int_position) {
			return int_position;
		}

		/**
		 * Returns the stored row view and ignores convertView, so Android's view recycling is not
		 * used.
		 */
		public View getView(int position, View convertView,
				ViewGroup parent) {
			return elements.get(position);
		}

	}

	//------------------------------------------------------------------------------------------------------------
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Multiplies the stored factor by this step's pinch ratio, then clamps it to 0.5–15. For
         * example, 2.0 × 1.5 = 3.0, while 12 × 1.5 = 18 is clamped to 15. The key handler clamps
         * to BART.minScaleFactor and BART.maxScaleFactor instead. The cast below relies on the
         * drag-and-drop adapter being installed.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            BART.verseListScaleFactor *= detector.getScaleFactor();
            bScaleDone = true; // to avoid triggering long-click on scroll
            BART.verseListScaleFactor = Math.max(0.5f, Math.min(BART.verseListScaleFactor, 15.0f));
            BART.debug("TagListView scaleListener");
            
            VerseListRow.setVerseListRowSizes(0);

            DragNDropVerseListAdapter dragNDropAdapter = (DragNDropVerseListAdapter)listView.getAdapter();
            dragNDropAdapter.notifyDataSetChanged();
            
            listView.invalidateViews();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Raises a shared flag for the length of the pinch, so other code can tell that a
            // scale is under way.
            BART.bScaleVerseListInProgress = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            BART.bScaleVerseListInProgress = false;
        }
	}

//------------------------------------------------------------------------------------------------------------
	public TagListView(Context context) {
		super(context);
		ctx = context;

		// Clears the shared row setting each time the list screen is built.
		VerseListRow.otherVersion = null;
		wordNbr = 0;
		charNbr = 0;

		// get the size of the screen
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		// Deprecated Display size calls that return the screen size in pixels.
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();

		// instantiate all the user interface elements

		LinearLayout.LayoutParams params_FillFill_Weight1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
				1);

		LinearLayout.LayoutParams params_FillWrap_Weight1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1);

		LinearLayout.LayoutParams params_WrapFill_Weight0 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		listView = new ListView(ctx);
		// This first ListView is kept only when bDragable is false; otherwise it is replaced by a
		// DragNDropVerseListView further down.
		listView.setMinimumHeight(viewHeight - 100);

		LinearLayout topLL = new LinearLayout(ctx);		 // contains spinner

		
        topLL.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		topLL.setMinimumWidth(viewWidth);
		topLL.setGravity(Gravity.TOP);
		topLL.setOrientation(LinearLayout.HORIZONTAL);

		// Every touch reaches the scale detector before any child view. ACTION_DOWN clears
		// bScaleDone. On ACTION_UP after a scale, the event is consumed so children never see the
		// release, and options are saved once per gesture.
		LinearLayout masterLL = new LinearLayout(ctx) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				int action = ev.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					bScaleDone = false;
				}
				mScaleDetector.onTouchEvent(ev);
				if (action == MotionEvent.ACTION_UP) {
					if (bScaleDone) {
						bScaleDone = false;
						BART.WriteOptions();
						return true;
					}
				}
				return super.dispatchTouchEvent(ev);
			}
		};
		// Created after masterLL because it needs its context; touch events only arrive after the
		// constructor returns.
		mScaleDetector = new ScaleGestureDetector(masterLL.getContext(), new ScaleListener());

		spinner = new Spinner(ctx);
		spinner.setLayoutParams(params_FillWrap_Weight1);

		ArrayList<String> spinnerArray = new ArrayList<String>();
		// The spinner order follows the key iteration order of BART.tagList.
		spinnerArray.addAll(BART.tagList.keySet());
		
		wladapter = new CustomSpinnerAdapter(ctx,
				android.R.layout.simple_spinner_item, spinnerArray);
		
		wladapter.setTextColor(Theme.colorNavigationBarButtonText);
		wladapter.setDropDownBGColor(Theme.colorBackground);
		wladapter.setTextColorDropDown(Theme.colorText);
		wladapter.setSpinnerDropDownTextSize((int) BART.spinnerTextSize);
		
		wladapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wladapter.setSpinnerPadding(10,10,10,10);

		spinner.setAdapter(wladapter);
		spinner.setSelection(wladapter.getPosition(BART.currentList));
		spinner.setMinimumHeight(50);
		spinner.setBackgroundDrawable(Theme.makeSpinnerDrawable());

		// Android also reports the initial selection once the spinner is laid out, which is what
		// first fills the list through clickedSelectButton.
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				clickedSelectButton();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		topLL.addView(spinner);
		
		
		Button addBtn = new Button(ctx);
		addBtn.setText("Add");
		addBtn.setTextSize(16.0f);
		addBtn.setTextColor(Theme.colorNavigationBarButtonText);
		addBtn.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		addBtn.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
		addBtn.setMinHeight(50);
		addBtn.setLayoutParams(params_WrapFill_Weight0);

		addBtn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {

				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

				alert.setTitle("Add List");
				alert.setMessage("Enter name of new list...");

				// Set an EditText view to get user input
				final EditText input = new EditText(ctx);
				input.setInputType(InputType.TYPE_CLASS_TEXT);

				alert.setView(input);

				alert.setPositiveButton("Create",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String newListName = input.getText()
										.toString();
								// The empty name and names of lists already stored are rejected.
								if (newListName.equals("")) {
									BART.alert("Copy List",
											"You must enter a name for the new list.");
									dialog.dismiss();
									return;
								} else if (BART.tagList.containsKey(newListName)) {
									BART.alert("Add List",
											"List " + newListName + " already exists.");
									dialog.dismiss();
									return;
								} else {
									BART.debug("Creating list "
											+ newListName);
									// Creates an empty list and makes it current. The name is
									// appended to the spinner and its last index selected, which
									// sets off a rebuild. The new empty list is then saved.
									ArrayList<String> newList = new ArrayList<String>();
									BART.tagList.put(
											newListName, newList);
									BART.currentList = newListName;

									BART.titleBar.setListSelection();
									BART.BARTActivity.bSetVerseListDrawerNeeded = true;
									if (bDragable)
										listRefs.clear();
									else
										listRows.clear();
									listView.invalidate();
									wladapter.add(newListName);
									// The name was just appended, so it sits at the last index.
									spinner.setSelection(spinner.getCount()-1);
									BART.WriteOptions();	// update global variables
									BART.BARTActivity.writeVerseList(BART.currentList);
									dialog.dismiss();
								}
							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

				final AlertDialog theAlertDlg = alert.create(); // alert
																// dialog
																// object
				theAlertDlg.show();
				BART.setDialogButtonLayout(theAlertDlg);
			}

		});

		Button copyListBtn = new Button(ctx);
		copyListBtn.setText("Copy");
		copyListBtn.setTextSize(16.0f);
		copyListBtn.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
		copyListBtn.setTextColor(Theme.colorNavigationBarButtonText);
		copyListBtn.setMinHeight(50);
		copyListBtn.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		copyListBtn.setLayoutParams(params_WrapFill_Weight0);

		copyListBtn
				.setOnClickListener(new Button.OnClickListener() {

					public void onClick(View arg0) {
						
						// Captured when the dialog opens, so the copy source is the list selected
						// then, even if the spinner changes later.
						final String currentList = (String)spinner.getSelectedItem();

						AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

						alert.setTitle("Copy List");
						alert.setMessage("Type name of new list to copy "
								+ currentList + " to.");

						// Set an EditText view to get user input
						final EditText input = new EditText(ctx);
						input.setInputType(InputType.TYPE_CLASS_TEXT);

						alert.setView(input);

						alert.setPositiveButton(
										"Copy",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												final String listName = input.getText().toString();
												// Checks run in order: empty name, same name, the
												// reserved names Search and History, an existing
												// list (asks before overwriting), and otherwise a
												// plain copy.
												if (listName.equals("")) {
													BART.alert("Copy List",
															"You must enter a name for the new list.");
													dialog.dismiss();
													return;
												} else if (currentList
														.equals(listName)) {
													BART.alert(
																	"Copy List",
																	"Copying list "
																			+ currentList
																			+ " to itself doesn't do much.");
													dialog.dismiss();
													return;
												} else if (listName
														.equals("Search")
														|| listName.equals("History")) {
													BART.alert(
																	"Copy List",
																	"Lists \"History\" and \"Search\" are special lists that are generated automatically. You cannot copy to them.");
													dialog.dismiss();
													return;
												} else if (BART.tagList
														.containsKey(listName)) {

													// The overwrite question is a second dialog; the
													// first is dismissed right after it is shown, and
													// copyList runs only on Yes.
													AlertDialog.Builder alert = new AlertDialog.Builder(
															BART.BARTActivity);

													alert.setTitle("Copy List");
													alert
															.setMessage("List " +  listName
																	+ " already exists. Do you want to overwrite it?");

													alert.setPositiveButton(
																	Strings.getString("Yes"),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																			copyList(currentList,listName);
																			dialog
																					.dismiss();
																		}
																	});

													alert
															.setNegativeButton(
																	"Cancel",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																			dialog
																					.cancel();
																		}
																	});

													final AlertDialog theAlertDlg = alert
															.create(); // alert
																		// dialog
																		// object
													theAlertDlg.show();
													BART
															.setDialogButtonLayout(theAlertDlg);
													dialog.dismiss();
													return;
												} else {	// new list, not overwriting existing one
													copyList(currentList,listName);
													dialog.dismiss();
													return;
												}
											}
										});

						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});

						final AlertDialog theAlertDlg = alert.create(); // alert
																		// dialog
																		// object
						theAlertDlg.show();
						BART.setDialogButtonLayout(theAlertDlg);
					}

				});

		deleteListBtn = new Button(ctx);
		// The History list is cleared rather than deleted, so its button reads Clear.
		deleteListBtn.setText("History".equals(spinner.getSelectedItem())?"Clear":"Delete");
		deleteListBtn.setTextSize(16.0f);
		deleteListBtn.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
		deleteListBtn.setTextColor(Theme.colorNavigationBarButtonText);
		deleteListBtn.setMinHeight(50);
		deleteListBtn.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		deleteListBtn.setLayoutParams(params_WrapFill_Weight0);

		deleteListBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Read when the button is tapped, so the confirmation acts on the list selected at
				// that moment.
				final String listName = (String) spinner.getSelectedItem();
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

				alert.setTitle(("History".equals(listName)?"Clear":"Delete")+" list " + listName);
				alert.setMessage("Are you sure you want to "+("History".equals(listName)?"clear":"delete")+" list " + listName + "?");

				alert.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// History stays in the map and spinner; only its entries are
								// emptied, saved, and the view reloaded.
								if ("History".equals(listName)) {
									BART.tagList.get("History").clear();
									BART.BARTActivity.writeVerseList(BART.currentList);
									clickedSelectButton();
								} else {
									BART.debug("Removing list " + listName);
									// Removes the list from the map and the spinner. Search
									// highlights are cleared if Search was current, and
									// writeVerseList is called while BART.currentList still names
									// the removed list. The first spinner entry then becomes
									// current.
									BART.tagList.remove(listName);
									wladapter.remove(listName);
									if ("Search".equals(BART.currentList)) {
							            if (BART.wordHiliteMap != null && BART.wordHiliteMap.size() > 0)
							            	BART.wordHiliteMap.clear();
									}
									BART.BARTActivity.writeVerseList(BART.currentList);
									BART.currentList = (String)spinner.getItemAtPosition(0);
									BART.WriteOptions();
									BART.titleBar.setListSelection();	// update title bar
									BART.BARTActivity.bSetVerseListDrawerNeeded = true;
									BART.debug("Setting currentList to " + BART.currentList);
									// clickedSelectButton is also called directly, so the list
									// reloads even if setSelection does not report a change.
									spinner.setSelection(0);				// user select 1st entry of list.
									clickedSelectButton();
								}
								dialog.dismiss();
							}
						});

				alert.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

				final AlertDialog theAlertDlg = alert.create(); // alert
																		// dialog
																		// object
				theAlertDlg.show();
				BART.setDialogButtonLayout(theAlertDlg);
			}
		});

		topLL.setGravity(Gravity.CENTER_VERTICAL);
		topLL.addView(addBtn);
		topLL.addView(copyListBtn);
		topLL.addView(deleteListBtn);

		masterLL.setBackgroundColor(Color.LTGRAY);
		masterLL.setMinimumWidth(viewWidth);
		masterLL.setGravity(Gravity.LEFT);
		masterLL.setOrientation(LinearLayout.VERTICAL);
		
		// Builds the drag-and-drop list over listRefs and attaches the drop, remove and drag
		// callbacks defined above.
		if (bDragable) {
		    listRefs = new ArrayList<String>();
		    listView = new DragNDropVerseListView(ctx, listRefs);

	        if(listView instanceof DragNDropVerseListView){
	            ((DragNDropVerseListView)listView).setDropListener(mDropListener);
	            ((DragNDropVerseListView)listView).setRemoveListener(mRemoveListener);
	            ((DragNDropVerseListView)listView).setDragListener(mDragListener);
	        }
            // The list is hidden while its adapter is attached, then shown again.
            listView.setVisibility(View.GONE);
		    ddAdapter = new DragNDropVerseListAdapter(ctx, listRefs);
            ddAdapter.setTextSize(18);
		    listView.setAdapter(ddAdapter);
            listView.setVisibility(View.VISIBLE);
		    
	        listView.setOnKeyListener(new OnKeyListener() { // enable zoom via keyboard
	             public boolean onKey(View v, int keyCode, KeyEvent event) {
	            	 event.isAltPressed();
	            	 // For key-up and other non-down events, minus and equals are still reported
	            	 // as handled so neither key leaks through; any other key is not handled.
	            	 if (event.getAction() != KeyEvent.ACTION_DOWN)
	            		 return keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_EQUALS;
	            	 switch (keyCode) {
	            	 case KeyEvent.KEYCODE_MINUS:
	            		 // Each minus press divides the factor by 1.1 (1.0 becomes about 0.909)
	            		 // and each equals press multiplies it by 1.1. The result is clamped, the
	            		 // rows are resized, and the options are saved on every press.
	            		 BART.verseListScaleFactor /= 1.1;
	            		 bScaleDone = true; // to avoid triggering long-click on scroll
	            		 BART.verseListScaleFactor = Math.max(BART.minScaleFactor, Math.min(BART.verseListScaleFactor, BART.maxScaleFactor));
	            		 VerseListRow.setVerseListRowSizes(0);
	            		 listView.invalidateViews();
	            		 BART.WriteOptions();
	            		 return true;
	            	 case KeyEvent.KEYCODE_EQUALS:
	            		 BART.verseListScaleFactor *= 1.1;
	            		 bScaleDone = true; // to avoid triggering long-click on scroll
	            		 BART.verseListScaleFactor = Math.max(BART.minScaleFactor, Math.min(BART.verseListScaleFactor, BART.maxScaleFactor));
	            		 VerseListRow.setVerseListRowSizes(0);
	            		 listView.invalidateViews();
	            		 BART.WriteOptions();
	            		 return true;
	                 default:
	                     return false;
	                 }
	             }
	        });
		} else {
		    // Non-drag mode keeps the first plain ListView and fills it with VerseListRow views
		    // through RowAdapter.
		    listRows = new ArrayList<VerseListRow>();
    		listView.setAdapter(new RowAdapter(ctx, listRows));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// When item is clicked, get the vref on that line & go to it.
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				String listName = (String) spinner.getSelectedItem();
				// A pending prevTagList takes priority for BART.currentList and is used once, but
				// the reference is always read from the list selected in the spinner.
				if (!"".equals(BART.BARTActivity.prevTagList)) {
					BART.currentList = BART.BARTActivity.prevTagList;
					BART.BARTActivity.prevTagList = "";	 // used it up.
				} else {	// touched a different list
					BART.currentList = listName;
				}
				ArrayList<String> tagList = BART.tagList.get(listName);
				if (tagList == null) {
					BART.debug("Can't find list " + listName);
					return;
				}

				// Find verse at position (index) in list and get its reference.
				String vref = tagList.get(position);
				Version mv; // main version to show
				// In a split layout, the lower pane is the target unless the main pane was touched
				// last.
				if (BART.bSplitLayout && !BART.bLastTouchedMain) {
					mv = BART.mainViewLower.version;
				} else {
					mv = BART.mainView.version;
				}
				// If the prefix is not a book abbreviation, it is taken as a version name and the
				// target view switches to that version.
				if (!BARTData.isBibleBookAbbreviation(vref.substring(0,3))) {
					mv.version = vref.substring(0,3);	// vref starts with a version abbreviation
					mv.setVersion();
				}

				// A negative index means this version has no such verse.
				int vi = mv.getVerseFromRef(vref);
				if (vi < 0) {
					// ref may belong to the other original-language version
					int bookInx = BARTData.getAbsBookNameInx(vref.substring(0, 3));
					if (mv.version.equals("HEB") && bookInx >= 39 && BART.versionExists("GNT")) {
						BART.debug("VerseListRow", "Version HEB but ref "+vref+" is in GNT", Level.INFO);
						vi = 1;	// treat as found
					} else if (mv.version.equals("GNT") && bookInx >= 0 && bookInx < 39 && BART.versionExists("HEB")) {
						BART.debug("VerseListRow", "Version GNT but ref "+vref+" is in HEB", Level.INFO);
						vi = 1;	// treat as found
					}
				}

				if (vi >= 0) {
					// The position is saved before jumping so the user can return to it.
					BART.saveCurrentPosn(); // so can return
					int ci = vref.indexOf(":");
					// A reference without a colon skips the jump but still redraws and returns to
					// the main view.
					if (ci > 0) {
						String book = vref.substring(0, 3);
						int chapter = Integer.parseInt(vref.substring(4, ci));
						int verse = Integer.parseInt(vref.substring(ci + 1));
						mv.mainView.tryGoToRef(book, chapter, verse);
					}

					// Records which row was tapped in the activity.
					BART.BARTActivity.listIndex = position;
					mv.mainView.reDraw();
					
					BART.returnToMainView();
					BART.titleBar.setListSelection();	// update title
					BART.BARTActivity.bSetVerseListDrawerNeeded = true;
				} else {
					// Get notification sound
					try {
						// A reference that is not found plays the default notification sound; any
						// failure to play it is ignored.
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(BART.BARTActivity.getApplicationContext(), notification);
						r.play();
					} catch (Exception e) {
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// When item is long-clicked, offer to remove its vref from the list.
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// A long press that ends a pinch or zoom does nothing. True is returned either
				// way, so the long-click counts as consumed.
				if (!bScaleDone) {
					final String listName = (String) spinner.getSelectedItem();
					if (!"".equals(BART.BARTActivity.prevTagList)) {
						BART.currentList = BART.BARTActivity.prevTagList;
						BART.BARTActivity.prevTagList = "";	 // used it up.
					} else {	// touched a different list
						BART.currentList = listName;
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
					ArrayList<String> tagList = BART.tagList.get(listName);
					if (tagList == null) {
						BART.debug("Can't find list " + listName);
						return false;
					}

					// Find verse at position (index) in list and get its reference.
					final String ref = tagList.get(position);

					alert.setTitle("Remove verse " + ref);
					alert.setMessage("Are you sure you want to remove verse "
							+ ref);

					alert.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									BART.debug("Removing verse " + ref);
									// The list is fetched again when Yes is pressed, in case it
									// was removed in the meantime.
									ArrayList<String> tagList = BART.tagList.get(listName);
									if (tagList == null) {
										BART.debug("Can't find list " + listName);
										return;
									}

									BART.debug("Getting ref from " + whichButton + " " + ref);

									BART.debug("Removing verse " + ref);
									// Removes the entry at position, as the adapter does.
									tagList.remove(position);
									// The adapter drops the same position so the display matches
									// the stored list, which is then saved under the list name.
									if (bDragable)
									    ddAdapter.onRemove(position);
									else
		                                ((RowAdapter) listView.getAdapter()).remove(position);
									listView.invalidateViews();

									BART.BARTActivity.writeVerseList(listName);
									dialog.dismiss();
								}
							});

					alert.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});

					final AlertDialog theAlertDlg = alert.create(); // alert
																	// dialog
																	// object
					theAlertDlg.show();
					BART.setDialogButtonLayout(theAlertDlg);
				}
				return true;
			}
		});

		listView.setBackgroundColor(Theme.colorBackground);
		// Matching the cache hint to the background keeps the default colour from showing while
		// scrolling.
		listView.setCacheColorHint(Theme.colorBackground);
		
		listView.setLayoutParams(params_FillFill_Weight1);
		listView.setFastScrollEnabled(true);

		masterLL.addView(topLL);
		masterLL.addView(listView);

		// Replaces the activity's whole content with this screen.
		BART.BARTActivity.setContentView(masterLL);
	}

	/*
	 * Copy list oldName to newName.
	 * 
	 * @param String oldName
	 * @param String newName
	 */
	private void copyList(String oldName, String newName) {
		// Copies the reference strings into a new ArrayList, so later edits to one list do not
		// affect the other. An existing target is replaced in the map. The spinner gains the name
		// only if it is missing, and the list is reloaded and both options and the list are saved.
		BART.debug("Copying list " + oldName + " to " + newName);
		ArrayList<String> newList = new ArrayList<String>();
		ArrayList<String> oldList = BART.tagList.get(oldName);
		for (String verseRef : oldList) {
			newList.add(verseRef);
		}
		BART.tagList.put(newName, newList);
		BART.currentList = newName;

		BART.titleBar.setListSelection();
		BART.BARTActivity.bSetVerseListDrawerNeeded = true;
		if (wladapter.getPosition(newName) < 0)
			wladapter.add(newName);
		// The new name is selected, whether just added or already in the spinner.
		spinner.setSelection(wladapter.getPosition(newName));
		clickedSelectButton();
		BART.WriteOptions();	// update global variables
		BART.BARTActivity.writeVerseList(BART.currentList);
	}

	
	//**********************************************************************************************
	// listView clears itself & refills itself asynchronously from the list currently selected.
	//**********************************************************************************************
	private class UpdateListTask extends AsyncTask<String, Integer, String> {

		/**
		 * Created only for lists over 100 entries. It is set back to null on cancel, which stops
		 * progress from being published.
		 */
		private ProgressDialog mProgressDialog = null;
		/**
		 * Fresh per task and handed to a new adapter in onPostExecute, so the adapter on show is
		 * not changed from the background thread.
		 */
		private ArrayList<VerseListRow> newListRows = new ArrayList<VerseListRow>();	// builds this new list
		private ArrayList<String> newListRefs = new ArrayList<String>();	// builds this new list

		/**
		 * Runs off the UI thread. If the current name has no list, an empty one is created and
		 * saved. Each step checks the cancel flag it shares with SearchView and resets it when
		 * honoured, which leaves a partial list. Non-drag rows are views, so they are built on the
		 * UI thread.
		 */
		@Override
		protected String doInBackground(final String... Desc) {
			String currentList = BART.currentList;
			final ArrayList<String> tagList;
			if (BART.tagList.containsKey(currentList) == false) {
				tagList = new ArrayList<String>();
				BART.tagList.put(currentList, tagList);
				BART.msg("List "+ currentList + " created");
				BART.BARTActivity.writeVerseList(BART.currentList);	// save it ASAP
			} else {
				tagList = BART.tagList.get(currentList);
			}
			Iterator<String> itr = tagList.iterator();

			int size = tagList.size();
			int i = 0;
			int curr_progress = 0;

			while (itr.hasNext()) {

				if (SearchView.bCancelCheckWord) {
					BART.msg("Cancelling build of long list");
					BART.debug("Cancelling build of long list");
					SearchView.bCancelCheckWord = false;
					break;
				}

				final Object strObj = itr.next();
				if (bDragable)
				    newListRefs.add((String)strObj);
				else {
				    final String strRef = (String) strObj;
				    BART.BARTActivity.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				            newListRows.add(new VerseListRow(ctx, strRef));
				        }
				    });				    
				}
					
				// Progress is published only when the whole percentage changes, and the item count
				// i is passed, matching setMax(size). With size 250, i=2 gives 0% and i=3 gives
				// 1%, so there are at most about 100 updates.
				if (mProgressDialog != null) {
					i++;
					int curr_progress_prev = curr_progress;
					curr_progress = i * 100 / size;
					if (curr_progress != curr_progress_prev)
						publishProgress(i);
				}
			}

			return "";
		}

		@Override
		protected void onPreExecute() {

			// Only lists with more than 100 entries get a cancelable progress dialog; cancelling
			// raises SearchView.bCancelCheckWord on the UI thread.
			if (BART.tagList.containsKey(BART.currentList)
					&& BART.tagList.get(BART.currentList).size() > 100) {
				
				TextView title = new TextView(
						BART.BARTActivity);
				title.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				title.setGravity(Gravity.LEFT);
				title.setBackgroundColor(Color.WHITE);
				title.setTextColor(Color.BLACK);
				title.setText("Loading list...");
				mProgressDialog = new ProgressDialog(
						BART.BARTActivity);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCustomTitle(title);
				mProgressDialog.setMessage("Building long list of " + BART.tagList.get(BART.currentList).size() + " items ...");
				mProgressDialog.setMax(BART.tagList.get(BART.currentList).size());
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Tell Search that user has signalled STOP
							public void onCancel(DialogInterface dialog) {
								mProgressDialog = null;
								BART.BARTActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										SearchView.bCancelCheckWord = true;
									}
						        });
							}
						});

				mProgressDialog.show();
			} else
				mProgressDialog = null;

			// Before the background work starts, the list is hidden and its old data cleared.
			if (TagListView.listView != null) {
			    TagListView.listView.setVisibility(View.GONE);	
			    
			    if(bDragable)
			        listRefs.clear();
			    else
			        listRows.clear();
			    
			    if (!bDragable)
			        ((RowAdapter)TagListView.listView.getAdapter()).notifyDataSetChanged();
			    
			    if (!bPostponeUpdate) {
					verseWidth = BART.viewWidth - 38;
					VerseListRow.setVerseListRowSizes(0);
				}
			}
		}

		/**
		 * progress[0] is the count of items copied so far, not a percentage.
		 */
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			BART.debug("updating mProgressDialog percent " + progress[0] + " at "
			        + (System.currentTimeMillis() - startTime));
			if (mProgressDialog != null)
				mProgressDialog.setProgress(progress[0]);
		}

		/**
		 * Runs on the UI thread after the copy. It builds a new adapter over the collected data
		 * and swaps it in while the list is hidden, then shows the list. Any exception is reported
		 * to the user, and the progress dialog is closed at the end.
		 */
		protected void onPostExecute(String res) {
			if (TagListView.listView != null) {
				try {
				    if (bDragable) {
	                    TagListView.listView.setVisibility(View.GONE);  
				        ddAdapter = new DragNDropVerseListAdapter(ctx, newListRefs);
				        TagListView.listView.setAdapter(ddAdapter);      
				        TagListView.listView.setVisibility(View.VISIBLE);
				    } else {
				        TagListView.listView.setAdapter(new RowAdapter(ctx, newListRows));
				        ((RowAdapter) TagListView.listView.getAdapter()).notifyDataSetChanged();
				    }
                    TagListView.listView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					BART.msg("Failed invalidateViews() - " + e);
					BART.debug("Failed invalidateViews() - " + e);
				}
			} else {
				BART.msg("Could not update listView. Still null...");
			}

			if (mProgressDialog != null) {
				BART.debug("time when posting dismiss="
						+ (System.currentTimeMillis() - startTime));
				mProgressDialog.hide();
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Each call starts a new task; earlier tasks are not cancelled here.
	 */
	private void buildList()
	{
		UpdateListTask bgTask = new UpdateListTask();
		bgTask.execute("");
	}

	/**
	 * Makes the spinner's selection current, relabels the delete button, and reloads the list; the
	 * spinner, delete and copy paths all call it.
	 */
	public void clickedSelectButton() {
		BART.currentList = (String) spinner.getSelectedItem();
		if (deleteListBtn != null)
			deleteListBtn.setText("History".equals(BART.currentList)?"Clear":"Delete");
		buildList();
	}
	
	/**
	 * Recomputes text width and row sizes and redraws the rows already loaded, without reloading
	 * any list data.
	 */
	public void rebuildList() {
	    BART.debug("TagListView rebuildList");
		verseWidth = BART.viewWidth - DragNDropVerseListAdapter.iconWidth;
		VerseListRow.setVerseListRowSizes(0);
		if(listView != null)
			listView.invalidateViews();
	}
	
}
