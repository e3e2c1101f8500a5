/*
 * Builds a full-screen form on the main activity for designing a verse image to save or share,
 * with a live preview drawn by ShareImage. The constructor stacks five rows under the preview: a
 * Text/Ref target selector with an Image button, colour buttons, option check boxes, a
 * line-spacing slider, and Help/Cancel/Save/Share buttons. Each control writes a setting into
 * BART's static fields, asks shareImage to redraw, and then pushes shareImage.mBitmap into
 * imgView, usually persisting with BART.WriteOptions. textOrReference is shared by the selector,
 * the colour buttons and the touch gestures on the preview, and decides whether they act on the
 * verse text or the reference. Saving is a two-step exchange: doSave asks the system for a
 * destination and doSaveImage writes the JPEG to the returned URI, while doShare inserts the
 * bitmap into MediaStore and sends it.
 */
package lksd.BART;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Form for editing the shared image settings
 */

public class ShareImageView extends View {
	// number of fingers used by the current touch gesture
	static int nbrFingers;

	/**
	 * Supplies the verse content to ShareImage and the main view's background colour used to seed
	 * and reset the share background.
	 */
	Version version = null;
	/**
	 * Word range handed to ShareImage at construction; the -1 values are replaced in the
	 * constructor before use.
	 */
	int firstWord = -1;
	int lastWord = -1;
	/**
	 * Display size taken in the constructor and used as the minimum width of every row of the
	 * form.
	 */
	int viewWidth = 0;
	int viewHeight = 0;

	/**
	 * Renderer that owns mBitmap; every change below calls into it first and only then re-reads
	 * mBitmap, so the preview shows the new render.
	 */
	ShareImage shareImage = null;

	ImageView imgView = null;
	/**
	 * Set by ScaleListener.onScale and cleared on ACTION_DOWN and ACTION_UP; while it is true,
	 * one-finger moves are ignored, so a pinch that ends with one finger still down does not move
	 * the text.
	 */
	boolean bScaleDone = false;
	/**
	 * Captured once from the activity and used by doShare to insert the bitmap into the media
	 * store.
	 */
	private ContentResolver myContentResolver = null;

	/**
	 * value of textOrReference determines whether editing the Text or the
	 * reference
	 */
	public int textOrReference = 0;

	/**
	 * Kept as a field so setBackgroundImage can re-enable or disable it; a background colour can
	 * only be picked while no background image is loaded.
	 */
	private Button bBackground = null;
	private Uri backgroundImagePath = null;

	/**
	 * Constructor
	 * 
	 * @param ctx
	 *            context for results
	 */
	public ShareImageView(Context ctx, Version ver, String ref, int fw, int lw) {

		super(ctx);
		// Taken from the activity rather than from ctx.
		myContentResolver = BART.BARTActivity.getContentResolver();

		version = ver;
		firstWord = fw;
		lastWord = lw;

		// Initialise the share colours from the current ones when all are still black
		if (BART.ShareImageBkgdColor == Color.BLACK && BART.ShareImageTextColor == Color.BLACK
				&& BART.ShareImageRefTextColor == Color.BLACK) {
			// Seeding runs only while all three colours are black, so if a user picks black for
			// all three, the next opening replaces them with the main view's colours.
			BART.ShareImageBkgdColor = version.mainView.backgroundPaint.getColor();
			BART.ShareImageTextColor = Theme.colorText;
			BART.ShareImageRefTextColor = Theme.colorVerseNormal;
		}

		// get the width and height from the display and set form title
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		// These full display sizes become minimum widths only; the preview height is driven by
		// shareImage.viewHeight in the handlers below.
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();

		BART.BARTActivity.setTitle("Share Image");

		// view contains the whole of the content - one big vertical layout

		////////////////////////////////////////////////////
		// Set up form
		LinearLayout view = new LinearLayout(ctx);

		view.setBackgroundColor(Color.BLACK);
		view.setMinimumWidth(viewWidth);
		view.setGravity(Gravity.TOP);
		view.setOrientation(LinearLayout.VERTICAL);

		// The preview row is added with weight 100 and the control rows with lpLength (weight 1,
		// wrap-content height).
		LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 100);

		LinearLayout.LayoutParams lpHalf = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1);

		LinearLayout.LayoutParams lpLength = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);


		// SECTION 1: Image preview plus editing
		LinearLayout images = new LinearLayout(ctx) {

			// Find out number of fingers on the image area, then store the start and the last, so can do the actions on the moves in between.

			// Capture the number of fingers, and the coordinates, and the previous coordinates
			MotionEvent.PointerCoords pointerCoordsStartDrag;

			// Intercepts every touch on the preview before any child sees it and always returns
			// true, so the whole gesture stays with this handler. ACTION_DOWN always reports one
			// pointer, so nbrFingers starts at 1 and only rises when the scale branches run. After
			// a gesture has reached two fingers, drags stay off until the next ACTION_DOWN.
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				//function is called for nearly every coordinate that is 'touched'

				int actionCode = ev.getAction();

				// Manage the start of touches: record the start coordinates
				if (actionCode == MotionEvent.ACTION_DOWN) {
					// save the number of fingers that are being used for this drag
					nbrFingers = ev.getPointerCount();

					// if have one finger then consider a drag of the text, and so record the starting coordinates
					if (ev.getPointerCount() == 1) {
						// Start point of a drag; each later move measures its offset from here.
						pointerCoordsStartDrag = new MotionEvent.PointerCoords();
						ev.getPointerCoords((0), pointerCoordsStartDrag);
					}

					// null the 'have scaled' flag that records whether there has been any scaling whilst moving (which invalidates the drag move)
					bScaleDone = false;

				}

				// Drag moves the text by the change since the previous event, then makes the
				// current point the new start, so offsets are incremental. Example: start x=100,
				// next event x=130 gives dragText(30, …), and a following x=135 gives dragText(5,
				// …).
				if (ev.getPointerCount() == 1 && nbrFingers < 2 && !bScaleDone) {
					MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
					ev.getPointerCoords((0), pointerCoords);

					// The third argument is true when the verse text is the target and false for
					// the reference.
					shareImage.dragText((pointerCoords.x - pointerCoordsStartDrag.x),
							(pointerCoords.y - pointerCoordsStartDrag.y), textOrReference == 0);
					pointerCoordsStartDrag = pointerCoords;

					imgView.setImageBitmap(shareImage.mBitmap);
					imgView.invalidate();

				} else if (ev.getPointerCount() == 2 && nbrFingers < 3) {
					// Two pointers in a gesture that never had three feed the detector;
					// nbrFingers=2 makes ScaleListener scale the text. If a three-finger gesture
					// drops to two, no branch runs, so it cannot turn into text scaling.
					mScaleDetector.onTouchEvent(ev);
					nbrFingers = 2;
				} else if (ev.getPointerCount() == 3) {
					// Three pointers feed the detector with nbrFingers=3, which ScaleListener
					// treats as margin scaling.
					mScaleDetector.onTouchEvent(ev);
					nbrFingers = 3;
				}

				// When the last finger lifts, the flag is cleared and the options are persisted,
				// including the scale factors ScaleListener changed during the gesture.
				if (actionCode == MotionEvent.ACTION_UP) {
					bScaleDone = false;
					BART.WriteOptions();
				}

				return true;
			}
		};

		// Must be created here, after images exists and before any touch can reach
		// dispatchTouchEvent, which uses mScaleDetector without a null check.
		mScaleDetector = new ScaleGestureDetector(images.getContext(), new ScaleListener());

		images.setMinimumWidth(viewWidth);
		images.setOrientation(LinearLayout.HORIZONTAL);

		// create the image stored in shareImage
		shareImage = new ShareImage(ref, version, BART.ShareImageTargetWidth, firstWord, lastWord,
				BART.ShareImageTextScaleFactor, BART.bShareImageUseBorder, true, BART.ShareImageBkgdImagePath,
				BART.ShareImageTextCentered);


		// set imgView to hold the drawable
		imgView = new ImageView(ctx);
		imgView.setBackgroundColor(Color.TRANSPARENT);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// shareImage was built just above from the stored settings, so this shows its first
		// render.
		imgView.setImageBitmap(shareImage.mBitmap);

		// show it
		images.addView(imgView, lpLength);

		// sort out the layout
		view.addView(images, lpMain);

		// SECTION 2: Do we work on Text or Reference

		// Lay out a row with the Text/Ref choice and the "Image" button
		LinearLayout targetBox = new LinearLayout(ctx);

		targetBox.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		targetBox.setMinimumWidth(viewWidth);
		targetBox.setOrientation(LinearLayout.HORIZONTAL);

		// Declared final so the group listener can read its checked state.
		final RadioButton TextRadioButton = new RadioButton(ctx);
		TextRadioButton.setText("Text");
		TextRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		TextRadioButton.setTextColor(Theme.colorNavigationBarButtonText);
		TextRadioButton.setPadding(10, 20, 10, 20);

		final RadioButton refRadioButton = new RadioButton(ctx);
		refRadioButton.setText("Ref");
		refRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		refRadioButton.setTextColor(Theme.colorNavigationBarButtonText);
		refRadioButton.setPadding(10, 20, 10, 20);

		RadioGroup radioGroup = new RadioGroup(ctx);
		radioGroup.addView(TextRadioButton);
		radioGroup.addView(refRadioButton);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int i) {
				// 0 means the verse text and 1 means the reference; drag, scale, Text and Shadow
				// all read this value at the moment they run.
				textOrReference = TextRadioButton.isChecked() ? 0 : 1;
			}
		});
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		// Toggled after the listener is attached, so the listener fires and sets textOrReference
		// to 0; the form always opens targeting the text.
		TextRadioButton.toggle();

		targetBox.addView(radioGroup, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));

		Button bStart = new Button(ctx);
		bStart.setText("Image");
		bStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cropIntent = new Intent(BART.BARTActivity,CropImageActivity.class);

				// Crop window shows guidelines, starts with no padding and auto-zooms.
				CropImageOptions o = new CropImageOptions();
				o.guidelines = CropImageView.Guidelines.ON; o.initialCropWindowPaddingRatio = 0f; o.autoZoomEnabled = true;
				// No source URI is passed, and the result goes to the activity's onActivityResult
				// under request code 203; setBackgroundImage applies a chosen URI or null.
				BART.BARTActivity.startActivityForResult(
						new CropImageContract().createIntent(BART.BARTActivity, new CropImageContractOptions(null, o)), 203);

			}
		});
		bStart.setTextColor(Theme.colorNavigationBarButtonText);
		bStart.setPadding(10, 20, 10, 20);

		targetBox.addView(bStart, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2));

		view.addView(targetBox, lpLength);


		// For colours
		LinearLayout colorBox = new LinearLayout(ctx);

		colorBox.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		colorBox.setMinimumWidth(viewWidth);
		colorBox.setGravity(Gravity.TOP);
		colorBox.setOrientation(LinearLayout.HORIZONTAL);

		// Vertical sub-box to hold a label row for Colors: heading and then a row of buttons
		LinearLayout vertBox = new LinearLayout(ctx);

		vertBox.setMinimumWidth(viewWidth);
		vertBox.setOrientation(LinearLayout.VERTICAL);

		// Colour box header
		LinearLayout colorTitle = new LinearLayout(ctx);

		colorTitle.setMinimumWidth(viewWidth);
		colorTitle.setGravity(Gravity.TOP);
		colorTitle.setPadding(0, 0, 0, 0);
		colorTitle.setOrientation(LinearLayout.HORIZONTAL);

		TextView cbTitle = new TextView(ctx);
		cbTitle.setText("Colors:");
		cbTitle.setClickable(true);

		cbTitle.setTextColor(Theme.colorNavigationBarButtonText);
		cbTitle.setGravity(Gravity.LEFT);
		cbTitle.setPadding(10, 0, 10, 0);
		cbTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		colorTitle.addView(cbTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 5));

		vertBox.addView(colorTitle, lpLength);

		// Row 1 of colours
		LinearLayout row1 = new LinearLayout(ctx);

		row1.setMinimumWidth(viewWidth);
		row1.setGravity(Gravity.TOP);
		row1.setPadding(0, 0, 0, 0);
		row1.setOrientation(LinearLayout.HORIZONTAL);

		Button bText = new Button(ctx);
		bText.setText("Text");
		bText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current colour of whichever part is targeted.
				new AmbilWarnaDialog(BART.BARTActivity,
						textOrReference == 0 ? BART.ShareImageTextColor : BART.ShareImageRefTextColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								// The target is read again at OK time, so switching Text/Ref while
								// the dialog is open changes which colour receives the pick.
								if (textOrReference == 0)
									BART.ShareImageTextColor = color;
								else
									BART.ShareImageRefTextColor = color;
								// setColors must run before mBitmap is read, or the preview would
								// show the old render.
								shareImage.setColors();
								BART.WriteOptions();
								imgView.setImageBitmap(shareImage.mBitmap);
								imgView.invalidate();
							}
						}).show();
			}
		});
		bText.setTextColor(Theme.colorNavigationBarButtonText);
		bText.setPadding(10, 20, 10, 20);

		row1.addView(bText, lpHalf);

		Button bShadow = new Button(ctx);
		bShadow.setText("Shadow");
		bShadow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bShadow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works as a toggle: if shadow is already on for the target, it is turned off with
				// no dialog; otherwise it is turned on and the shadow colour picker opens.
				if ((textOrReference == 0 && BART.ShareImageTextShadow)
						|| (textOrReference != 0 && BART.ShareImageRefShadow)) {
					if (textOrReference == 0)
						BART.ShareImageTextShadow = false;
					else
						BART.ShareImageRefShadow = false;
					shareImage.setColors();
					BART.WriteOptions();
					imgView.setImageBitmap(shareImage.mBitmap);
					imgView.invalidate();
				} else {
					// The flag is set before the dialog opens; cancelling leaves it on, but
					// nothing re-renders or saves until the next change.
					if (textOrReference == 0)
						BART.ShareImageTextShadow = true;
					else
						BART.ShareImageRefShadow = true;
					new AmbilWarnaDialog(BART.BARTActivity,
							textOrReference == 0 ? BART.ShareImageTextShadowColor : BART.ShareImageRefShadowColor,
							new AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onCancel(AmbilWarnaDialog dialog) {
								}

								@Override
								public void onOk(AmbilWarnaDialog dialog, int color) {
									if (textOrReference == 0)
										BART.ShareImageTextShadowColor = color;
									else
										BART.ShareImageRefShadowColor = color;
									shareImage.setColors();
									BART.WriteOptions();
									imgView.setImageBitmap(shareImage.mBitmap);
									imgView.invalidate();
								}
							}).show();
				}
			}
		});
		bShadow.setTextColor(Theme.colorNavigationBarButtonText);
		bShadow.setPadding(10, 20, 10, 20);

		row1.addView(bShadow, lpHalf);

		bBackground = new Button(ctx);
		bBackground.setText("Bkgnd");
		bBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the plain background colour; this button is disabled while an image fills
				// the background.
				new AmbilWarnaDialog(BART.BARTActivity, BART.ShareImageBkgdColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								BART.ShareImageBkgdColor = color;
								shareImage.setColors();
								BART.WriteOptions();
								imgView.setImageBitmap(shareImage.mBitmap);
								imgView.invalidate();
							}
						}).show();
			}
		});
		bBackground.setTextColor(Theme.colorNavigationBarButtonText);
		bBackground.setPadding(10, 20, 10, 20);
		// Initial state follows whether ShareImage loaded a stored background image.
		bBackground.setEnabled(!shareImage.hasBgImage());

		row1.addView(bBackground, lpHalf);

		Button bReset = new Button(ctx);
		bReset.setText("Reset");
		bReset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the same defaults the constructor seeds and turns both shadows off;
				// shadow colours, scale factors, line spacing and text position are left as they
				// are.
				BART.ShareImageBkgdColor = version.mainView.backgroundPaint.getColor();
				BART.ShareImageTextColor = Theme.colorText;
				BART.ShareImageRefTextColor = Theme.colorVerseNormal;
				BART.ShareImageTextShadow = false;
				BART.ShareImageRefShadow = false;

				shareImage.setColors();
				BART.WriteOptions();
				imgView.setImageBitmap(shareImage.mBitmap);
				imgView.invalidate();
			}
		});
		bReset.setTextColor(Theme.colorNavigationBarButtonText);
		bReset.setPadding(10, 20, 10, 20);

		row1.addView(bReset, lpHalf);


		vertBox.addView(row1, lpLength);

		colorBox.addView(vertBox, lpHalf);
		view.addView(colorBox, lpLength);

		// SECTION 3: Image options: border, include reference, center text

		// Lay out a row of three check boxes: "Border, Reference, Center"
		LinearLayout optionsBox = new LinearLayout(ctx);

		optionsBox.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		optionsBox.setMinimumWidth(viewWidth);
		optionsBox.setOrientation(LinearLayout.HORIZONTAL);

		// Add border
		final File testBorder = shareImage.getBorderFile();
		CheckBox cbBorder = new CheckBox(ctx);
		cbBorder.setText("Border");
		// Set before the listener is attached, so no re-render happens while the form is built.
		cbBorder.setChecked(BART.bShareImageUseBorder);
		cbBorder.setTextColor(Theme.colorNavigationBarButtonText);
		cbBorder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		cbBorder.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Flips the stored flag instead of reading isChecked; the two stay in step because
				// the box starts from the stored value.
				BART.bShareImageUseBorder = !BART.bShareImageUseBorder;
				shareImage.setBorder(BART.bShareImageUseBorder);
				BART.WriteOptions();

				// A border can change the rendered height, so the preview's height limits are
				// reapplied from shareImage.viewHeight.
				imgView.setMinimumHeight(shareImage.viewHeight);
				imgView.setMaxHeight(shareImage.viewHeight);

				imgView.setImageBitmap(shareImage.mBitmap);
				imgView.invalidate();
			}
		});

		if (!testBorder.exists())
			cbBorder.setVisibility(View.INVISIBLE);

		optionsBox.addView(cbBorder, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));

		// Add reference
		CheckBox cbRef = new CheckBox(ctx);
		cbRef.setText("Reference");
		// Starts checked on every opening and is not stored in BART or saved with WriteOptions.
		cbRef.setChecked(true);
		if (version.version.equals("NET")) {
			// For version "NET" the box is disabled, so the reference stays included.
			cbRef.setEnabled(false);
		}
		cbRef.setTextColor(Theme.colorNavigationBarButtonText);
		cbRef.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		cbRef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				shareImage.setIncludeRef(isChecked);
				imgView.setMinimumHeight(shareImage.viewHeight);
				imgView.setMaxHeight(shareImage.viewHeight);

				imgView.setImageBitmap(shareImage.mBitmap);
				imgView.invalidate();
			}
		});

		optionsBox.addView(cbRef, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));

		// Add centered text
		CheckBox cbCentered = new CheckBox(ctx);
		cbCentered.setText("Center");

		// Restored from the saved setting before the listener is attached.
		cbCentered.setChecked(BART.ShareImageTextCentered);

		cbCentered.setTextColor(Theme.colorNavigationBarButtonText);
		cbCentered.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		cbCentered.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				shareImage.setCentered(isChecked);
				// Stored without calling WriteOptions here; it is written out the next time any
				// handler persists options.
				BART.ShareImageTextCentered = isChecked;
				imgView.setMinimumHeight(shareImage.viewHeight);
				imgView.setMaxHeight(shareImage.viewHeight);

				imgView.setImageBitmap(shareImage.mBitmap);
				imgView.invalidate();
			}
		});
		optionsBox.addView(cbCentered, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));


		view.addView(optionsBox, lpLength);


		// SECTION 4: Line spacing
		LinearLayout linesBox = new LinearLayout(ctx);

		linesBox.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		linesBox.setMinimumWidth(viewWidth);
		linesBox.setOrientation(LinearLayout.HORIZONTAL);

		TextView linesText = new TextView(ctx);
		linesText.setText("Line spacing:");
		linesText.setClickable(true);
		linesText.setTextColor(Theme.colorNavigationBarButtonText);
		linesText.setGravity(Gravity.CENTER_VERTICAL);

		linesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		linesText.setPadding(10, 20, 10, 20);

		linesBox.addView(linesText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));

		SeekBar linesScrollBar = new SeekBar(ctx);
		// Progress 0–20 maps to a line-height factor of 0.0–1.0 in steps of 0.05.
		linesScrollBar.setMax(20);
		// The stored factor is multiplied by 20 and truncated, e.g. 0.76 → 15.
		linesScrollBar.setProgress((int) (BART.ShareImageLineHeightScaleFactor * 20));
		linesScrollBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user moves apply, so setting progress from code never re-renders.
				if (fromUser) {
					// Example: progress 15 gives 15/20 = 0.75. The value is not persisted here.
					BART.ShareImageLineHeightScaleFactor = progress * (float) 1 / (float) 20;
					shareImage.setLineHeight(BART.ShareImageLineHeightScaleFactor);

					imgView.setMinimumHeight(shareImage.viewHeight);
					imgView.setMaxHeight(shareImage.viewHeight);

					imgView.setImageBitmap(shareImage.mBitmap);
					imgView.invalidate();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		linesScrollBar.setPadding(10, 20, 10, 20);
		linesBox.addView(linesScrollBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 50));

		view.addView(linesBox, lpLength);

		// SECTION 5: Help / Cancel / Save / Share

		// Lay out a row of four buttons: "Help, Cancel, Save, Share"
		LinearLayout exactBox = new LinearLayout(ctx);

		exactBox.setBackgroundDrawable(Theme.makeNavButtonDrawable());
		exactBox.setMinimumWidth(viewWidth);
		exactBox.setGravity(Gravity.TOP);
		exactBox.setOrientation(LinearLayout.HORIZONTAL);

		Button bBHelp = new Button(ctx);
		bBHelp.setText("Help");
		bBHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bBHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(BART.BARTActivity);
				alert.setTitle("Share Image Quick Help");

				// HTML markup rendered by Html.fromHtml below; it describes the buttons and the
				// one-, two- and three-finger gestures handled above.
				String msg = "<b>Buttons:</b><br>" + "<ul>"
						+ "<li>Press the \"Image\" button to add a background image. If no image is chosen then it will remove any previous image.</li>"
						+ "<li>Choose whether you are working with the verse text or reference. Text and Shadow colours and gestures will apply to whichever is selected.</li>"
						+ "<li>Pressing the \"Text\" button sets the text colour.</li>"
						+ "<li>Pressing the \"Shadow\" button once turns on shadow and sets the shadow colour. The second time removes the shadow.</li>"
						+ "<li>Press the \"Save\" button to save as an image on your device.</li>"
						+ "<li>Press the \"Share\" button to share as an image.</li>"
						+ "</ul>" + "\n" + "<b>Gestures in the image:</b><br>" + "<ul>"
						+ "<li>One finger drag moves the text if an image is loaded.</li>"
						+ "<li>Two finger pinch/zoom resizes the text.</li>"
						+ "<li>Three finger pinch/zoom resizes the text margins if there is an image loaded.</li>"
						+ "</ul>";

				alert.setMessage(Html.fromHtml(msg));

				// Spaces around the localized OK label widen the button.
				alert.setPositiveButton("      " + Strings.getString("OK") + "      ",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});

				// A failure to show the dialog is only logged, so the form stays usable.
				try {
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
					BART.setDialogButtonLayout(alertDialog);
				} catch (Throwable e) {
					Log.i(BART.class.getName() + " alert", "Failed to display alert; " + e);
				}
			}
		});

		bBHelp.setTextColor(Theme.colorNavigationBarButtonText);
		bBHelp.setPadding(10, 20, 10, 20);
		exactBox.addView(bBHelp, lpHalf);

		Button bCancel = new Button(ctx);
		bCancel.setText("Cancel");
		bCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without saving the image; settings already written by WriteOptions stay
				// saved.
				BART.returnToMainView();
			}
		});
		bCancel.setTextColor(Theme.colorNavigationBarButtonText);
		bCancel.setPadding(10, 20, 10, 20);
		exactBox.addView(bCancel, lpHalf);

		// Add a "Save" button
		Button bSave = new Button(ctx);
		bSave.setText("Save");
		bSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		bSave.setTextColor(Theme.colorNavigationBarButtonText);
		bSave.setPadding(10, 20, 10, 20);
		exactBox.addView(bSave, lpHalf);

		// Add a "Share" button
		Button bShare = new Button(ctx);
		bShare.setText("Share");
		bShare.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
		bShare.setTextColor(Theme.colorNavigationBarButtonText);
		bShare.setPadding(10, 20, 10, 20);
		exactBox.addView(bShare, lpHalf);

		view.addView(exactBox, lpLength);

		// Display view; invoke the form
		BART.BARTActivity.setContentView(view);
	}

	/**
	 * A null URI clears the image and blanks the stored path; a non-null URI is handed to
	 * ShareImage, which loads it. Afterwards the Bkgnd button follows whether an image is now
	 * present, options are saved, and the preview is refreshed.
	 */
	public void setBackgroundImage(Uri selectedImageUri) {
		backgroundImagePath = selectedImageUri;
		// User had selected an image (if chose no image then will have selected null) so now re-write
		if(selectedImageUri == null) {
			shareImage.readAndSetBgImage(null, "", true);
			BART.ShareImageBkgdImagePath = "";
		} else {
			shareImage.readAndSetBgImage(selectedImageUri, "", true);
		}
		bBackground.setEnabled(!shareImage.hasBgImage());

		BART.WriteOptions();

		imgView.setImageBitmap(shareImage.mBitmap);
		imgView.invalidate();
	}

	// Activate a Save
	public void doSave() {
		try {
			// The system lets the user pick a location and name, offering "test.jpg" by default.
			// The chosen URI returns to the activity under request code 302, and doSaveImage
			// writes to such a URI.
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_TITLE, "test.jpg");

			BART.BARTActivity.startActivityForResult(intent, 302);

		} catch (Throwable e) {
			// Any failure while starting the picker is reported in an alert, not thrown.
			BART.alert("Permission", "Permission not granted to save image: " + e);
		}

	}

	// Save the image in response to the intent
	public void doSaveImage(Uri uri) {

		try {
			OutputStream out;

			// Opens the document through the activity's resolver; a missing target surfaces as
			// FileNotFoundException below.
			out = BART.BARTActivity.getContentResolver().openOutputStream(uri);
			BufferedOutputStream bos = new BufferedOutputStream(out);

			// Quality 80 JPEG, matching the image/jpeg type declared in doSave; closing the
			// buffered stream flushes it and closes the resolver stream.
			shareImage.mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.close();

			BART.msg("Image saved");
		} catch (FileNotFoundException e) {
			BART.alert("ShareImageView", "doSaveImage file not found: "+ e);
		} catch (IOException e) {
			BART.alert("ShareImageView", "doSaveImage IOException: " + e);
		}
	}

	public void doShare() {

		try {
			// Returns a content URI string for the inserted image, or null when the insert fails.
			String pathofBmp = MediaStore.Images.Media.insertImage(myContentResolver, shareImage.mBitmap,
					"Image Description", null);

			// A null result is treated as missing storage permission; the request uses code 300,
			// and no share is attempted on this press.
			if (pathofBmp == null) {
				// need to ask for permission
				ActivityCompat.requestPermissions(BART.BARTActivity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						300);
			} else {

				// Have a path to store in, so do share

				Uri bmpUri = Uri.parse(pathofBmp);

				// Sends the stored image through the system chooser as an image/jpeg stream.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("image/jpeg");
				emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				BART.BARTActivity.startActivity(Intent.createChooser(emailIntent, "Share Image"));

				// Returns to the main view right after starting the chooser, without waiting for
				// the user's choice.
				BART.returnToMainView();
			}
		} catch (Throwable e) {
			BART.alert("Permission", "Permission not granted to save image: " + e);
		}
	}

	/*
	 * Class that listens for screen scale changes
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on delivering onScale for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}

		/**
		 * Each event multiplies the stored factor by the detector's per-event ratio and then
		 * clamps it to 0.5–15. Example: 14.0 × 1.2 = 16.8 → 15; 0.6 × 0.8 = 0.48 → 0.5. The value
		 * returned by setTextScale is stored back in case ShareImage adjusts it.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// invalidate any drag that is currently in progress as data will have
			// changed
			bScaleDone = true;


			// Scaling the text or the margins
			if (nbrFingers == 2) {
				// Have 2 fingers for scaling the text

				if (textOrReference == 0) {
					BART.ShareImageTextScaleFactor *= detector.getScaleFactor();

					// Don't let the object get too small or too large
					BART.ShareImageTextScaleFactor = Math.max(0.5f, Math.min(BART.ShareImageTextScaleFactor, 15f));

					BART.ShareImageTextScaleFactor = shareImage.setTextScale(BART.ShareImageTextScaleFactor, textOrReference == 0);

				} else {
					BART.ShareImageRefScaleFactor *= detector.getScaleFactor();
					BART.ShareImageRefScaleFactor = Math.max(0.5f, Math.min(BART.ShareImageRefScaleFactor, 15f));

					BART.ShareImageRefScaleFactor = shareImage.setTextScale(BART.ShareImageRefScaleFactor, textOrReference == 0);
				}


			} else {
				// Have 3 fingers for margins with image housing the margin
				shareImage.setMarginScale(detector.getScaleFactor(), textOrReference == 0);

			}
			// Scaling can change the rendered height, so the limits are reapplied before the new
			// bitmap is shown.
			imgView.setMinimumHeight(shareImage.viewHeight);
			imgView.setMaxHeight(shareImage.viewHeight);

			imgView.setImageBitmap(shareImage.mBitmap);
			imgView.invalidate();

			return true;
		}
	}

	/**
	 * Assigned in the constructor before the preview can receive touches.
	 */
	private ScaleGestureDetector mScaleDetector;
}
