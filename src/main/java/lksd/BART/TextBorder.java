/*
 * Frames its children with a version-specific border image: the image is scaled to the view's
 * current size, drawn over the theme background colour and set as the background. Padding taken as
 * percentages from the version keeps the children inside the frame. onSizeChanged reruns
 * setBorder, which picks the portrait or landscape file through getBorderFile and loads it through
 * readBorderImage into the border field. Without a usable image the view falls back to a plain
 * background colour.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

import java.io.File;
import java.util.logging.Level;

public class TextBorder extends LinearLayout{
	
	/**
	 * Last file chosen by getBorderFile; setBorder sets it to null when the file does not exist.
	 */
	public File borderFile = null;
	public Bitmap border = null;	
	Bitmap bmp;
	private boolean bLandscape = false;
	private Version version = null;
	/**
	 * Padding in pixels on each side, recomputed by setBorder and 0 when no image is used.
	 */
	public int borderTopBottomMargin = 0;
	public int borderLeftRightMargin = 0;
	/**
	 * The upper bound on the width and height accepted before a bitmap of that size is created.
	 */
	final int maxHeight = 5000;
	
	
	/**
	 * Constructor for TextBorder
	 * @param context - calling application's context
	 */
	public TextBorder (Context context){
		super(context);
	}

	/**
	 * Sets the border
	 * @param v - the version to be displayed
	 */
	void setBorder(Version v){
			
		int w, h;
		boolean bHasImage = false;
		
		// Kept so onSizeChanged can rebuild the border for the new size.
		version = v;
		BART.trace("setBorder", "width=" + getWidth());
		borderTopBottomMargin = 0;
		borderLeftRightMargin = 0;
		
		if (version != null) {
			borderFile = getBorderFile(version);
			
			// Only do the following if the display wants a border
			if (InterDisplay.getInterDisplay(version.version).bDisplayBorder){			
				if (borderFile != null){
					if (!borderFile.exists()){
						borderFile = null;				
					}
				}
					
				// Make sure the width and height are valid
				h = getHeight();
				w = getWidth();
				// Returns before setPadding and the background change, so the view keeps what it
				// had while the margin fields already read 0.
				if ((h <= 0) || (h > maxHeight) || (w <= 0) || (w > maxHeight)){
					return;
				}					
					
				if (borderFile != null){					
					readBorderImage(h);
								
					if  (border != null){
						bHasImage = true;
			
						// The bitmap is filled with the theme colour first so transparent parts of
						// the border show the background.
						bmp = Bitmap.createBitmap(getWidth(), h, Bitmap.Config.ARGB_8888);		
						Canvas canvas =  new Canvas(bmp);					
			            bmp.eraseColor(Theme.colorBackground);
			        
			            canvas.drawBitmap(border, 0, 0, null);
			        
			            setBackgroundDrawable(new BitmapDrawable(bmp));
			        
			        	BART.trace ("TextBorder", "setBorder bmp height=" + bmp.getHeight());	         									
	         
				        // In portrait borderMargin[0] is the left/right percentage and [1] the
				        // top/bottom; landscape swaps them. For example 5% of width 800 gives 40
				        // pixels per side, with integer division rounding down.
				        if (getHeight() > getWidth()){		 									
							borderLeftRightMargin = (version.borderMargin[0] * getWidth()) / 100;
							borderTopBottomMargin = (version.borderMargin[1] * getHeight()) / 100;									
				        }
				        else{
							borderLeftRightMargin = (version.borderMargin[1] * getWidth()) / 100;
							borderTopBottomMargin = (version.borderMargin[0] * getHeight()) / 100;	        		
				        }}}}		
			
			 if (BART.bDebugInfo) {									
				BART.debug ("TextBorder", "TextBorder " + version.version + " setBorder width=" + (getWidth() - borderLeftRightMargin * 2) + " height=" + 
						(getHeight() - borderTopBottomMargin * 2) , Level.INFO);						
			 }
		} //If version specified
		
		// Each margin is used on both opposite sides so the children sit inside the frame.
		setPadding (borderLeftRightMargin, borderTopBottomMargin, 
				 borderLeftRightMargin, borderTopBottomMargin);	 
					 	 
		// Measures at the current size immediately, then asks for layout so the new padding takes
		// effect.
		measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		
		if (BART.bDebugInfo)
			BART.debug (BART.class.getName() + " setBorder", "Requesting layout", Level.INFO);
			
		requestLayout();
		
		// Without an image any previous bitmap background is removed and replaced by the theme
		// colour.
		if (!bHasImage){
			setBackgroundResource(0);		 
			setBackgroundColor(Theme.colorBackground);
			}
	}
	
	/**
	 * Get the border file from an existing version (upright, inverted, etc)
	 * @param v - the version 
	 * @return - the new File to create
	 */
	
	public File getBorderFile(Version v){
		File f = null;
		String borderName = null;

		// The name depends on the current aspect: wider than tall picks the landscape file, and
		// bLandscape records the choice. Existence is not checked here, and a null version gives
		// null.
		if (v != null){
			borderName = v.version + "border.png" ;	
			bLandscape = false;
			if (getWidth() > getHeight()){		
				borderName = v.version + "borderLandscape.png";
				bLandscape = true;
			}
				
			f = new File(v.versionRoot, borderName);
		}
		return f;	
	}

	/**
	 * Every size change rebuilds the border, since the image is scaled to the exact view
	 * dimensions.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{	
		BART.trace("TextBorder onSizeChanged", "width=" + w + " height=" + h ); 
		if (BART.bDebugInfo){
			if (version != null){
				BART.debug("BART TextBorder", "TextBorder " + version.version + " onSizeChanged width=" + w + " height=" + h, Level.INFO);
			}
		}
		
		super.onSizeChanged(w, h, oldw, oldh);	
				
		setBorder(version); 
		
	}

	
	/** 
	 * Read the image into the border
	 * @param height - of image to read.
	 */
	public void readBorderImage(int height){
		BitmapFactory.Options borderStuff;
		BART.trace ("TextBorder", "TextBorder readBorderImage height=" + height);
		
		if ((height <= 0) || (getWidth() <= 0)){
			border = null;
			return;
		}

		// The bounds-only flag is switched back off, so the file is fully decoded at sample size 1
		// and then scaled to the view width and the given height.
		borderStuff = new BitmapFactory.Options();
					
		borderStuff.outHeight = height;
		borderStuff.outWidth = getWidth();
		borderStuff.inJustDecodeBounds = true;
		borderStuff.inSampleSize = 1;
		borderStuff.inJustDecodeBounds = false;
					
		// Any failure, including running out of memory while decoding or scaling, leaves border
		// null so setBorder uses the plain background.
		try{
			border = BitmapFactory.decodeFile(borderFile.getAbsolutePath(), borderStuff);
			border = Bitmap.createScaledBitmap(border, getWidth(), 
					height, true);			
		}
		
		catch (Throwable OOMBorder){				
			BART.msg ("***** Cannot read border image: " + OOMBorder);
			border = null;									
		}					
	}
	
}
