/*
 * Lays out exactly two children on either side of a draggable splitter bar, splitting the width
 * when horizontal and the height when vertical. The split is held either as a pixel position or as
 * a fraction of the size, and onMeasure fills in whichever one is unset before sizing both
 * children around the bar. onLayout then places the children and records the bar rectangle, which
 * touch handling drags as a preview; on release it stores a new pixel position and remeasures.
 * Orientation and split fraction partly follow shared static fields on BART, which onMeasure also
 * updates after a drag.
 */
package lksd.BART;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.logging.Level;

/**
 * A ViewGroup that consists of two child views and allows user to change the ratio of their
 * required space interactively with a splitter between them.
 */
public class SplitPaneLayout extends ViewGroup
{
	/**
	 * Horizontal places the children side by side and moves the splitter along x; vertical stacks
	 * them and moves it along y.
	 */
	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_VERTICAL = 1;

	/**
	 * Can be switched by onLayout to follow whether BART.viewWidth or BART.viewHeight is larger.
	 */
	private int mOrientation = ORIENTATION_HORIZONTAL;

	/**
	 * Thickness of the bar in pixels; half of it is taken from each child on either side of
	 * mSplitterPosition.
	 */
	private int mSplitterSize = 12;
	private boolean mSplitterMovable = true;
	/**
	 * Centre of the bar along the split axis in pixels; Integer.MIN_VALUE means it is unresolved
	 * and onMeasure must compute it from mSplitterPositionPercent.
	 */
	private int mSplitterPosition = Integer.MIN_VALUE;
	/**
	 * Bar centre as a fraction 0..1 of the width or height; a negative value means the pixel
	 * position is authoritative and onMeasure derives the fraction from it.
	 */
	private float mSplitterPositionPercent = 0.5f;

	/**
	 * Bar rectangle computed in onLayout, used for the ACTION_DOWN hit test and for drawing the
	 * resting bar.
	 */
	private Rect mSplitterRect = new Rect();
	/**
	 * Copy of the bar rectangle that follows the finger during a drag and is where the dragging
	 * drawable is drawn.
	 */
	private Rect temp = new Rect();

	private boolean isDragging = false;
	/**
	 * Previous touch point, so each ACTION_MOVE offsets temp by the change since the last event.
	 */
	private int lastX, lastY;

	private Drawable mSplitterDrawable;
	private Drawable mSplitterDraggingDrawable;

	public SplitPaneLayout(Context context) {
		super(context);

		// The pixel position stays Integer.MIN_VALUE, so the first measure pass places the bar at
		// this shared fraction.
		mSplitterPositionPercent = BART.splitPercent;
	    
		mSplitterDrawable = new PaintDrawable(0x88FFFFFF);
		mSplitterDraggingDrawable = new PaintDrawable(0x88FFFFFF);
	}

	public SplitPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		extractAttributes(context, attrs);
	}

	public SplitPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		extractAttributes(context, attrs);
	}

	private void extractAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Attributes are read by index: 0 orientation, 1 bar drawable, 2 dragging drawable, 3
			// movable flag, 4 position and 5 size, with a dimension resource as the size fallback.
			TypedArray a = context.obtainStyledAttributes(attrs, com.mobidevelop.spl.R.styleable.SplitPaneLayout);
			mOrientation = a.getInt(0, 0);
			mSplitterSize = a.getDimensionPixelSize(5,
					context.getResources().getDimensionPixelSize(R.dimen.spl_default_splitter_size));
			mSplitterMovable = a.getBoolean(3, true);
			TypedValue sp = a.peekValue(4);
			if (sp != null) {
				// A dimension gives a pixel position; a fraction such as 30% comes back from
				// getFraction as 30 and is scaled by 0.01 to 0.3. Other value types leave both
				// fields at their defaults.
				if (sp.type == TypedValue.TYPE_DIMENSION)
					mSplitterPosition = a.getDimensionPixelSize(4, Integer.MIN_VALUE);
				else if (sp.type == TypedValue.TYPE_FRACTION)
					mSplitterPositionPercent = a.getFraction(4, 100, 100, 50) * 0.01f;
			} else{
				// Without a position attribute the split comes from BART.splitPercent and
				// onMeasure computes the pixel position.
				mSplitterPosition = Integer.MIN_VALUE;
			    mSplitterPositionPercent = BART.splitPercent;
				}
			// A string or reference is loaded as a drawable and a colour literal becomes a
			// PaintDrawable; when absent the field stays null and dispatchDraw skips it.
			TypedValue sd = a.peekValue(1);
			if (sd != null) {
				if (sd.type == TypedValue.TYPE_STRING || sd.type == TypedValue.TYPE_REFERENCE)
					mSplitterDrawable = a.getDrawable(1);
				else if (sd.type == TypedValue.TYPE_FIRST_COLOR_INT
						|| sd.type == TypedValue.TYPE_INT_COLOR_ARGB4
						|| sd.type == TypedValue.TYPE_INT_COLOR_RGB4
						|| sd.type == TypedValue.TYPE_INT_COLOR_RGB8)
					mSplitterDrawable = new PaintDrawable(a.getColor(1, 0xFF000000));
			}
			TypedValue sdd = a.peekValue(2);
			if (sdd != null) {
				if (sdd.type == TypedValue.TYPE_STRING || sdd.type == TypedValue.TYPE_REFERENCE)
					mSplitterDraggingDrawable = a.getDrawable(2);
				else if (sdd.type == TypedValue.TYPE_FIRST_COLOR_INT
						|| sdd.type == TypedValue.TYPE_INT_COLOR_ARGB4
						|| sdd.type == TypedValue.TYPE_INT_COLOR_RGB4
						|| sdd.type == TypedValue.TYPE_INT_COLOR_RGB8)
					mSplitterDraggingDrawable = new PaintDrawable(a.getColor(2, 0x88FFFFFF));
			}
			else {
				// Unlike the resting drawable, the dragging one always gets a default, because
				// dispatchDraw draws it whenever a drag is in progress.
				mSplitterDraggingDrawable = new PaintDrawable(0x88FFFFFF);
			}


			// A TypedArray must be recycled after use so the framework can reuse it.
			a.recycle();
		}
	}
	/**
	 * Resolves the bar position for the current size and gives each child an exact size along the
	 * split axis and the full size across it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
	
		BART.debug (BART.class.getName() + " onMeasure()", "widthSize=" + wSize + " heightSize=" + hSize, Level.INFO);

		// Runs before the size check, so a wrong child count throws even during a zero-size pass.
		check();

		// super.onMeasure has already stored the measured size, so returning here leaves the view
		// sized but the children unmeasured.
		if (wSize <= 0 || hSize <= 0)
			return;

		switch (mOrientation) {
			case ORIENTATION_HORIZONTAL:

				// Neither value set puts the bar in the middle; only the fraction set gives
				// position = fraction × width; only the pixel position set derives the fraction.
				// With both set no branch runs and the pixel position is used as is.
				if (mSplitterPosition == Integer.MIN_VALUE && mSplitterPositionPercent < 0) {
					mSplitterPosition = wSize / 2;					
					} else  if (mSplitterPosition == Integer.MIN_VALUE && mSplitterPositionPercent >= 0) {
						// For example fraction 0.5 and width 1000 give position 500.
						mSplitterPosition = (int) (mSplitterPositionPercent * wSize);												
					} else if  (mSplitterPosition != Integer.MIN_VALUE && mSplitterPositionPercent < 0){
						// The fraction is taken against BART.splitLayout's current width and
						// published to BART.splitPercent, which onLayout reapplies when
						// orientation switches.
						mSplitterPositionPercent = ((float) mSplitterPosition / (float) BART.splitLayout.getWidth()) ;
						if (BART.splitPercent != mSplitterPositionPercent)
							BART.debug(BART.class.getName() + " onMeasure()", "horizontal SplitPercent changed from " + 
													BART.splitPercent + " to " + mSplitterPositionPercent, Level.INFO);
						BART.splitPercent = mSplitterPositionPercent;
					}

				// With width 1000, position 500 and bar size 12, the first child gets 500 − 6 =
				// 494 pixels and the second 1000 − 6 − 500 = 494.
				getChildAt(0).measure(MeasureSpec.makeMeasureSpec(mSplitterPosition - mSplitterSize / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY));
				getChildAt(1).measure(MeasureSpec.makeMeasureSpec(wSize - mSplitterSize / 2 - mSplitterPosition, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY));

				break;
			case ORIENTATION_VERTICAL:

				if (mSplitterPosition == Integer.MIN_VALUE && mSplitterPositionPercent < 0) {
					BART.debug(BART.class.getName() + " onMeasure()", "vertical SplitterPosition(1) changed from " + 
							mSplitterPosition + " to " + hSize / 2, Level.INFO);
					mSplitterPosition = hSize / 2;
					
					} else if (mSplitterPosition == Integer.MIN_VALUE && mSplitterPositionPercent >= 0) {							 
						BART.debug(BART.class.getName() + " onMeasure()", "vertical SplitterPosition(2) changed from " + 
								mSplitterPosition + " to " + (mSplitterPositionPercent * (float)hSize), Level.INFO);
						mSplitterPosition = (int) (mSplitterPositionPercent * (float) hSize);
					} else if ((mSplitterPosition != Integer.MIN_VALUE) && (mSplitterPositionPercent < 0)){	
					mSplitterPositionPercent = ((float) mSplitterPosition / (float) BART.splitLayout.getHeight()) ;
					if (BART.splitPercent != mSplitterPositionPercent)
						BART.debug(BART.class.getName() + " onMeasure()", "vertical SplitPercent changed from " + 
								BART.splitPercent + " to " + mSplitterPositionPercent, Level.INFO);
					BART.splitPercent = mSplitterPositionPercent;
				}
			
				getChildAt(0).measure(MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mSplitterPosition - mSplitterSize / 2, MeasureSpec.EXACTLY));
				getChildAt(1).measure(MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hSize - mSplitterSize / 2 - mSplitterPosition, MeasureSpec.EXACTLY));

				break;
		}
	}
	/**
	 * Recomputes the pixel position from the stored fraction along the longer side: height when
	 * taller than wide, width otherwise.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{	
		BART.trace("SplitPaneLayout onSizeChanged", "height from " + oldh + " to " + h ); 
		super.onSizeChanged(w, h, oldw, oldh);
		if (w < h)
			mSplitterPosition = (int) (mSplitterPositionPercent * h); 				 
		else
			mSplitterPosition = (int) (mSplitterPositionPercent * w); 				 	
	}
	
	/**
	 * Places the first child before the bar, records the bar rectangle and places the second child
	 * after it, using the position resolved by onMeasure.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int w = r - l;
		int h = b - t;

		
		// Switching orientation reapplies BART.splitPercent through setSplitterPositionPercent,
		// which clears the pixel position so the next measure recomputes it along the new axis.
		if ((BART.viewWidth > BART.viewHeight) && (mOrientation == this.ORIENTATION_VERTICAL)){
			mOrientation = this.ORIENTATION_HORIZONTAL;
		  setSplitterPositionPercent(BART.splitPercent);
		  } 
		else if ((BART.viewWidth < BART.viewHeight) && (mOrientation == this.ORIENTATION_HORIZONTAL)){
	    mOrientation = this.ORIENTATION_VERTICAL;
	    setSplitterPositionPercent(BART.splitPercent);
			}
		
		// Dark–light–dark gradient for the bar; both drawables are rebuilt on every layout,
		// running across x when wider than tall and across y otherwise.
		int colors[] = {0xFF333333, 0xFFE6E6E6, 0xFF333333};
		
		// setSplitterDrawable remeasures when two children are attached, so each layout pass also
		// triggers a measure at the current size.
		setSplitterDrawable(new GradientDrawable((BART.viewWidth>BART.viewHeight)?GradientDrawable.Orientation.LEFT_RIGHT:GradientDrawable.Orientation.TOP_BOTTOM, colors));
		setSplitterDraggingDrawable(new GradientDrawable((BART.viewWidth>BART.viewHeight)?GradientDrawable.Orientation.LEFT_RIGHT:GradientDrawable.Orientation.TOP_BOTTOM, colors));
		
		switch (mOrientation) {
			case ORIENTATION_HORIZONTAL:
				// With position 500 and size 12 over width 1000, the first child spans 0..494, the
				// bar 494..506 and the second child 506..1000.
				getChildAt(0).layout(0, 0, mSplitterPosition - mSplitterSize / 2, h);
				mSplitterRect.set(mSplitterPosition - mSplitterSize / 2, 0, mSplitterPosition + mSplitterSize / 2, h);
				getChildAt(1).layout(mSplitterPosition + mSplitterSize / 2, 0, w, h);
				break;
			case ORIENTATION_VERTICAL:
				getChildAt(0).layout(0, 0, w, mSplitterPosition - mSplitterSize / 2);
				mSplitterRect.set(0, mSplitterPosition - mSplitterSize / 2, w, mSplitterPosition + mSplitterSize / 2);
				getChildAt(1).layout(0, mSplitterPosition + mSplitterSize / 2, w, h);
				break;
		}
	}
	

	/**
	 * Drags a preview of the bar and commits the new position only on ACTION_UP.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when fixed lets the touch stream go to other handlers.
		if (!mSplitterMovable)
			return false;

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only when the press lands inside the bar rectangle from the last
				// layout.
				if (mSplitterRect.contains(x, y)) {
					performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					isDragging = true;
					// The preview starts as a copy so mSplitterRect stays put until release.
					temp.set(mSplitterRect);
					invalidate(temp);
					lastX = x;
					lastY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (isDragging) {
					isDragging = false;

					// Clamps the release point so the bar stays inside the view: with width 1000
					// and size 12, r is 6, so x = 2 becomes 6 and x = 998 becomes 994.
					int r = getSplitterSize() / 2;

					switch (mOrientation) {
						case ORIENTATION_HORIZONTAL:

							if (x < r)
								x = r;
							mSplitterPosition = x;
							if (x > getWidth() - r)
								mSplitterPosition = getWidth() - r;
							
							
							break;
						case ORIENTATION_VERTICAL:
							if (y < r)
								y = r;
							mSplitterPosition = y;
							if (y > getHeight() - r)
								mSplitterPosition = getHeight() - r;
							break;
					}

					// Marks the pixel position as authoritative, so onMeasure's third case derives
					// the new fraction and copies it to BART.splitPercent.
					mSplitterPositionPercent = -1;
					
					BART.debug(BART.class.getName() + " onTouchEvent()", "calling remeasure", Level.INFO);
					// Measures at once with the current size, then schedules layout so the
					// children and bar move.
					remeasure();
					requestLayout();
				}
				break;

			// A cancelled gesture drops the preview and keeps the old position.
			case MotionEvent.ACTION_CANCEL:
				if (isDragging) {
					isDragging = false;
					invalidate();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (isDragging) {
					switch (mOrientation) {
						case ORIENTATION_HORIZONTAL:
							temp.offset(x - lastX, 0);
							break;
						case ORIENTATION_VERTICAL:
							temp.offset(0, y - lastY);
							break;
					}
					lastX = x;
					lastY = y;

					invalidate();
				}
				break;
		}

		// Consumes every event while movable so later moves and the release keep arriving here.
		return true;
	}


	/**
	 * Only the fraction is saved; the pixel position is recomputed from it after restore.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superSavedState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superSavedState);
		savedState.mSplitterPositionPercent = mSplitterPositionPercent;
		return savedState;
	}

	/**
	 * State from another class goes straight to the superclass; otherwise the fraction is
	 * reapplied through the clamping setter.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setSplitterPositionPercent(savedState.mSplitterPositionPercent);
	}

	/**
	 * Measures this view again at its current laid-out size with exact specs, which runs onMeasure
	 * immediately.
	 */
	private void remeasure() {
		measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
	}

	/**
	 * onMeasure and onLayout index children 0 and 1 directly, so any other count is rejected.
	 */
	private void check() {
		if (getChildCount() != 2)
			throw new RuntimeException("SplitPaneLayout must have exactly two child views.");
	}

	/**
	 * Children are drawn first so the bar and drag preview are painted over them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (mSplitterDrawable != null) {
			mSplitterDrawable.setBounds(mSplitterRect);
			mSplitterDrawable.draw(canvas);
		}

		// The preview is drawn at temp in addition to the resting bar, which stays in place until
		// release.
		if (isDragging) {
			mSplitterDraggingDrawable.setBounds(temp);
			mSplitterDraggingDrawable.draw(canvas);
		}
	}

	public Drawable getSplitterDrawable() {
		return mSplitterDrawable;
	}

	/**
	 * Remeasures only once two children exist, since onMeasure throws otherwise.
	 */
	public void setSplitterDrawable(Drawable mSplitterDrawable) {
		this.mSplitterDrawable = mSplitterDrawable;

		if (getChildCount() == 2) {
			BART.debug(BART.class.getName() + " setSplitterDrawable()", "calling remeasure", Level.INFO);
			remeasure();
		}
	}

	public Drawable getSplitterDraggingDrawable() {
		return mSplitterDraggingDrawable;
	}

	public void setSplitterDraggingDrawable(Drawable mSplitterDraggingDrawable) {
		this.mSplitterDraggingDrawable = mSplitterDraggingDrawable;
		if (isDragging)
			invalidate();
	}

	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Does nothing when the orientation is unchanged; otherwise it remeasures if both children are
	 * present.
	 */
	public void setOrientation(int mOrientation) {
		if (this.mOrientation != mOrientation) {
			this.mOrientation = mOrientation;

			if (getChildCount() == 2) {
				BART.debug (BART.class.getName() + " setOrientation()", "calling remeasure", Level.INFO);
				remeasure();
			}
		}
	}

	public int getSplitterSize() {
		return mSplitterSize;
	}

	public void setSplitterSize(int mSplitterSize) {
		this.mSplitterSize = mSplitterSize;
		if (getChildCount() == 2) {
			BART.debug(BART.class.getName() + " setSplitterSize()", "calling remeasure", Level.INFO);
			remeasure();
		}
	}

	public boolean isSplitterMovable() {
		return mSplitterMovable;
	}

	public void setSplitterMovable(boolean mSplitterMovable) {
		this.mSplitterMovable = mSplitterMovable;
	}

	public int getSplitterPosition() {
		return mSplitterPosition;
	}

	/**
	 * Negative positions are raised to 0, and the fraction is cleared so onMeasure derives it from
	 * this pixel value.
	 */
	public void setSplitterPosition(int mSplitterPosition) {
		if (mSplitterPosition<0)
			mSplitterPosition = 0;
		this.mSplitterPosition = mSplitterPosition;
		mSplitterPositionPercent = -1;
		BART.debug(BART.class.getName() + " setSplitterPosition()", "calling remeasure", Level.INFO);
		remeasure();
		requestLayout();
	}

	public float getSplitterPositionPercent() {
		return mSplitterPositionPercent;
	}

	/**
	 * Clamps the fraction into 0..1, so 1.3 becomes 1, and clears the pixel position so the next
	 * measure recomputes it.
	 */
	public void setSplitterPositionPercent(float mSplitterPositionPercent) {
		if (mSplitterPositionPercent < 0)
			mSplitterPositionPercent = 0;
		if (mSplitterPositionPercent > 1)
			mSplitterPositionPercent = 1;
		this.mSplitterPosition = Integer.MIN_VALUE;
		this.mSplitterPositionPercent = mSplitterPositionPercent;
		// Remeasures only when BART.bSplitLayout is set and both children exist; otherwise the
		// values wait for the next measure pass.
		if (BART.bSplitLayout && (getChildCount() == 2))
			remeasure();
		else
			BART.debug("BART setSplitterPositionPercent", "setSplitterPositionPercent called with child count of " + 
					getChildCount(), Level.WARNING);
	}

	/**
	 * Carries the split fraction across instance-state save and restore along with the superclass
	 * state.
	 */
	public static class SavedState extends BaseSavedState {
		float mSplitterPositionPercent;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Writes the superclass state first and the fraction last; the Parcel constructor reads
		 * them in the same order.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeFloat(mSplitterPositionPercent);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};

		private SavedState(Parcel in) {
			super(in);

			mSplitterPositionPercent = in.readFloat();
		}
	}

}
