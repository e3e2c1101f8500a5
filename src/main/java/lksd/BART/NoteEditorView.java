/*
 * Builds a full-screen note editor for one reference and makes it the activity's content: a title
 * bar, a button row (Save, Cancel, Delete, View) and an editable text field preloaded with any
 * stored note. The text field sits in a static field that is read by the static doCancel and
 * doDelete dialogs, by the button handlers and by the text-selection menu. The selection menu
 * wraps the selected text in HTML tags through insertHTML. Save and Delete write through Notes and
 * then return to the main view. View passes the unsaved text to NoteActivity. The constructor has
 * to run before doCancel or doDelete, because both read the static noteView it assigns.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.logging.Level;

public class NoteEditorView extends View {
	/**
	 * Static, so each new editor replaces the previous one, and the static dialogs and the
	 * selection callback always act on the most recently built editor.
	 */
	static MyEditText noteView;
	Context ctx;
        /**
         * Resolved once, when the class is first initialized, from BART.BARTActivity, so that
         * activity must already be set before any editor is built.
         */
        static InputMethodManager imm = (InputMethodManager)
                        BART.BARTActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Spinner fontNameSpinner, htmlSpinner;
        ArrayList<String> htmlList;
        final int CONVERT_TO_H1 = 1111;
        MainView mainView;
	public NoteEditorView(Context context, final String ref) {
		super(context);
		ctx=context;
                // Picks the lower pane only when split layout is on and bLastTouchedMain is false;
                // otherwise it picks the upper main view. Save sets its redraw flags on this pane,
                // and the editor takes this pane's chapter/verse typeface.
                mainView = (BART.bSplitLayout && !BART.bLastTouchedMain
                                ? BART.mainViewLower : BART.mainView);

		noteView = new MyEditText(BART.BARTActivity);
		noteView.setVerticalScrollBarEnabled(true);
		noteView.setHorizontalScrollBarEnabled(false);
		noteView.setScrollContainer(true);
		noteView.setBackgroundColor(Theme.colorBackground);
		noteView.setTextColor(Theme.colorText);
		noteView.setTypeface(mainView.textStyle.chapVerseTypeface);
		noteView.setTextSize(32);
		noteView.setFocusable(true);
		noteView.setEnabled(true);
		noteView.setClickable(true);
		noteView.setFocusableInTouchMode(true);
		noteView.setGravity(Gravity.TOP);
                // Focus is requested here and again in the delayed runnable below, because the
                // field is attached to the window only once setContentView at the end of the
                // constructor has run.
                noteView.requestFocus();

                LinearLayout.LayoutParams linLayParam = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                LinearLayout.LayoutParams linLayParamLib = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                        android.widget.LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
                // With a weight of 50 against 1 for each bar, the text field takes almost all of
                // the leftover vertical space.
                LinearLayout.LayoutParams linLayParamNote = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                        android.widget.LinearLayout.LayoutParams.FILL_PARENT, 50.0f);
                LinearLayout.LayoutParams linLayParamBtn = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.FILL_PARENT, 1.0f);

                LinearLayout linLayout = new LinearLayout(ctx);
		linLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleBarLayout = new LinearLayout(ctx);
		titleBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleBarLayout.setBackgroundDrawable(Theme.makeTitleButtonDrawable());

		Button titleButton = new Button(BART.BARTActivity);
		titleButton.setText("Edit note for " + ref);
		titleButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		titleButton.setTextColor(Theme.colorTitleBarText);
		titleBarLayout.addView(titleButton, linLayParamBtn);
                linLayout.addView(titleBarLayout, linLayParam);

		LinearLayout optionBarLayout = new LinearLayout(ctx);
		optionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		optionBarLayout.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
                fontNameSpinner = new Spinner(BART.BARTActivity);
                // The listener is installed from a posted runnable, so it is attached only after
                // the constructor has returned; picking any font just shows a message.
                fontNameSpinner.post(new Runnable() {
                        public void run() {
                            fontNameSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                            BART.msg("Not yet implemented.");

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> arg0) {
                                    }

                             });
                        }
                });
                ArrayList<String> fontNameList = new ArrayList<String>();
                fontNameList.add("Scheherazade");
                fontNameList.add("Lateef");
                CustomSpinnerAdapter fontNameAdapter =
                                new CustomSpinnerAdapter(ctx,
                                android.R.layout.simple_spinner_item, fontNameList);
                fontNameAdapter.setSpinnerTextSize(12);
                fontNameAdapter.setSpinnerDropDownTextSize((int)BART.spinnerTextSize);
                fontNameAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                fontNameAdapter.setTextColor(Theme.colorNavigationBarButtonText);
                fontNameAdapter.setSpinnerPadding(10, 10, 10, 10);
                fontNameSpinner.setBackgroundDrawable(Theme.makeSpinnerDrawable());
                fontNameSpinner.setMinimumHeight(50);
                fontNameAdapter.setTextColor(Theme.colorNavigationBarButtonText);
                fontNameAdapter.setTextColorDropDown(Theme.colorText);
                fontNameAdapter.setDropDownBGColor(Theme.colorBackground);
                fontNameSpinner.setAdapter(fontNameAdapter);

		Button saveButton = new Button(BART.BARTActivity);
		saveButton.setText("Save");
                saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                                // The text is trimmed before it is stored, so whitespace-only
                                // input is saved as an empty string, the same value doDelete
                                // writes.
                                Notes.UpdateNote(ref, noteView.getText().toString().trim());
                                // The keyboard is hidden while noteView still has a window token,
                                // before returnToMainView replaces the content view.
                                imm.hideSoftInputFromWindow(noteView.getWindowToken(), 0);
                                // Both flags are set on the pane chosen in the constructor, so
                                // that pane refreshes with the updated note when it is shown
                                // again.
                                mainView.changedFontSize = true;
                                mainView.setVerse = true;
                                BART.returnToMainView();
                        }
                });
		saveButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		saveButton.setTextColor(Theme.colorTitleBarText);
                optionBarLayout.addView(saveButton, linLayParamBtn);

                Button cancelButton = new Button(BART.BARTActivity);
		cancelButton.setText("Cancel");
                cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                            doCancel("Cancel Button Pressed");
                        }
                });
		cancelButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		cancelButton.setTextColor(Theme.colorTitleBarText);
                optionBarLayout.addView(cancelButton, linLayParamBtn);

                Button deleteButton = new Button(BART.BARTActivity);
		deleteButton.setText("Delete");
                deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                            doDelete(ref);
                        }
                });
		deleteButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		deleteButton.setTextColor(Theme.colorTitleBarText);
                optionBarLayout.addView(deleteButton, linLayParamBtn);

		Button viewButton = new Button(BART.BARTActivity);
		viewButton.setText("View");
                viewButton.setPadding(10,10,10,10);
                viewButton.setMinHeight(50);

                viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                            imm.hideSoftInputFromWindow(noteView.getWindowToken(), 0);
                            Intent intent = new Intent(BART.BARTActivity, NoteActivity.class);
                            // NoteActivity reads these static fields instead of intent extras, so
                            // they must be set before startActivity. ref is cleared and htmlText
                            // gets the current, unsaved text, so nothing is written to Notes here.
                            NoteActivity.ref="";
                            NoteActivity.htmlText=noteView.getText().toString();
                            BART.BARTActivity.startActivity(intent);
                        }
                });

		viewButton.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		viewButton.setTextColor(Theme.colorTitleBarText);
                optionBarLayout.addView(viewButton, linLayParamBtn);
                optionBarLayout.setMinimumHeight(50);

                linLayout.addView(optionBarLayout, linLayParam);

                // After 200 ms the view is attached and laid out, so focusing it and asking for
                // the soft keyboard is done in this delayed runnable rather than immediately.
                noteView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    noteView.requestFocus();
                                    imm.showSoftInput(noteView, 0);
                            }
                }, 200);

		// With no stored note the field stays empty; otherwise the stored text, including any HTML
		// tags, is shown as plain text to edit.
		if (Notes.hasNote(ref)) {
			noteView.setText(Notes.getNote(ref));
		}
                linLayout.addView(noteView, linLayParamNote);
		BART.BARTActivity.setContentView(linLayout);
	}
	/**
	 * Edit field whose text-selection action menu also offers HTML formatting items. If installing
	 * the callback throws, the error is logged and shown to the user, and the field is still
	 * created with the default menu.
	 */
	private class MyEditText extends AppCompatEditText {
		Context ctx;
		public MyEditText(Context context) {
			super(context);
			ctx=context;
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        try {
                                setCustomSelectionActionModeCallback(
                                        new ActionModeCallbackInterceptor()
                                );
                        } catch (Throwable e) {
                                BART.debug("Could not invoke callback interceptor; error: " + e.toString());
                                BART.msg("Could not invoke callback interceptor; error: " + e.toString());
                        }
		}
                /**
                 * Adds the htmlstyle menu items to the selection action mode. A chosen item
                 * applies its tags to the current selection through insertHTML.
                 */
                class ActionModeCallbackInterceptor implements ActionMode.Callback {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        BART.debug("NoteEditorView", "onCreateActionMode", Level.INFO);
                        // The items are inflated into the menu the platform passes in, so its own
                        // entries stay available; only select-all is removed. Returning true lets
                        // the action mode start.
                        mode.getMenuInflater().inflate(R.menu.htmlstyle, menu);
                        menu.removeItem(android.R.id.selectAll);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the platform the menu was not changed, so the
                        // items from onCreateActionMode are shown as they are.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        BART.debug("NoteEditorView", "onActionItemClicked item="+item.toString()+"/"+item.getItemId(), Level.INFO);

                        int start = noteView.getSelectionStart();
                        int end = noteView.getSelectionEnd();
                        // The selection can be reversed when it is dragged backwards, so the
                        // bounds are swapped to make start <= end before any offset is used.
                        if (start > end) {
                                int oldStart = start;
                                start = end;
                                end = oldStart;
                        }
                        // A copy of the current text; only the bold, italic and underline cases
                        // put a span on it and write it back.
                        SpannableStringBuilder spannableText = new SpannableStringBuilder(noteView.getText());
                        switch (item.getItemId()) {
                                case R.id.heading1:
                                        insertHTML("<h1>", "</h1>", start, end);
                                        break;
                                case R.id.heading2:
                                        insertHTML("<h2>", "</h2>", start, end);
                                        break;
                                case R.id.heading3:
                                        insertHTML("<h3>", "</h3>", start, end);
                                        break;
                                case R.id.paragraph:
                                        insertHTML("<p>", "</p>", start, end);
                                        break;
                                case R.id.listitem:
                                        insertHTML("<li>", "</li>", start, end);
                                        break;
                                case R.id.uolist:
                                        insertHTML("<ul>", "</ul>", start, end);
                                        break;
                                case R.id.olist:
                                        insertHTML("<ol>", "</ol>", start, end);
                                        break;
                                case R.id.bold:
                                        // The span is set on the copy and written back before the
                                        // tags are inserted. Setting a span does not change the
                                        // text length, so start and end still point at the same
                                        // characters for insertHTML.
                                        spannableText.setSpan(new StyleSpan(Typeface.BOLD),
                                                        start, end, 1);
                                        noteView.setText(spannableText);
                                        insertHTML("<b>", "</b>", start, end);
                                        break;
                                case R.id.italic:
                                        spannableText.setSpan(new StyleSpan(Typeface.ITALIC),
                                                        start, end, 1);
                                        noteView.setText(spannableText);
                                        insertHTML("<i>", "</i>", start, end);
                                        break;
                                case R.id.underline:
                                        spannableText.setSpan(new UnderlineSpan(),
                                                        start, end, 1);
                                        noteView.setText(spannableText);
                                        insertHTML("<u>", "</u>", start, end);
                                        break;

                                default:
                                        // Unknown ids, such as the platform's own entries kept in
                                        // the menu, return false so they get default handling.
                                        return false;
                            }

                            return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                }

	}
        /**
         * Asks for confirmation before leaving without saving; btnPressed becomes the dialog
         * title. YES hides the keyboard and returns to the main view, and NO only closes the
         * dialog, so the edit stays open.
         */
        public static void doCancel(String btnPressed) {
                // The statics are copied into finals when the dialog opens. YES then hides the
                // keyboard for the editor that was showing then, even if noteView is reassigned in
                // the meantime.
                final InputMethodManager finalImm = imm;
                final MyEditText finalNoteView = noteView;
                AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
		builder.setTitle(btnPressed);
		builder.setMessage("Would you like to exit the note editor without saving?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finalImm.hideSoftInputFromWindow(finalNoteView.getWindowToken(), 0);
				dialog.dismiss();
                                BART.debug(BART.class.getName()+" doCancel", "Exiting normally", Level.INFO);
				BART.returnToMainView();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
                BART.setDialogButtonLayout(alert);
        }
        /**
         * Deletes the note for ref after confirmation by storing an empty string through
         * Notes.UpdateNote, the same call Save uses. NO leaves the editor open and the note
         * unchanged.
         */
        static void doDelete(final String ref) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BART.BARTActivity);
		builder.setTitle("Delete Note");
		builder.setMessage("Would you like to delete the note for " + ref + "?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				BART.debug(BART.class.getName()+" doDelete", "Deleting note for " + ref, Level.INFO);
				Notes.UpdateNote(ref,"");
                                // The target pane is chosen again, by the same rule as in the
                                // constructor, because this static method cannot reach the
                                // instance's mainView field.
                                MainView mainView = (BART.bSplitLayout && !BART.bLastTouchedMain
                                        ? BART.mainViewLower : BART.mainView);
                                mainView.changedFontSize=true;
                                // The pane is redrawn right away, with changedFontSize set, before
                                // returning to it.
                                mainView.reDraw();

                                BART.returnToMainView();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
                BART.setDialogButtonLayout(alert);
        }
        // Wraps the text between start and end in the given tags and keeps that text selected.
        void insertHTML(String tagStart, String tagEnd, int start, int end) {
            // The bounds are swapped when reversed, and only in that case are both clamped to at
            // least 0.
            if (start>end) {
                int oldStart = start;
                start = Math.max(end, 0);
                end = Math.max(oldStart, 0);
            }
            int span = end - start;
            // The closing tag goes in first, at end, so the offset start is still correct when the
            // opening tag goes in. Example: in "hello world" with 6..11 selected and bold chosen,
            // "</b>" at 11 gives "hello world</b>", then "<b>" at 6 gives "hello <b>world</b>".
            noteView.getText().replace(end, end, tagEnd, 0, tagEnd.length());
            noteView.getText().replace(start, start, tagStart, 0, tagStart.length());
            // The selection moves right by the opening tag's length and keeps its length. In the
            // example, 6 + 3 = 9 and 9 + 5 = 14, so "world" stays selected.
            noteView.setSelection(start + tagStart.length(), start + tagStart.length()+span);
        }
}
