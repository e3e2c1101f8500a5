/*
 * Builds a bitmap showing a run of verse words wrapped into lines, with an optional border image,
 * background image and a reference line carrying the version name. The constructor resolves the
 * reference into a word range with setRef and sizes the paints with setFontSizes, then redoImage
 * runs. redoImage calls setHeight to place every word and compute textHeight, shrinks the text
 * until it fits, creates the bitmap and paints background, border and text through DrawText and
 * displayWord. Most public setters change one setting and then call redoImage, so each change
 * rebuilds the whole bitmap. Text margins and the reference position live in static fields of
 * BART, shared with code outside this class.
 */
package lksd.BART;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

@SuppressWarnings("ALL")
public class ShareImage {
    /**
     * The finished image; redoImage replaces it with a new bitmap on every rebuild.
     */
    Bitmap mBitmap = null;
    String ref = "";
    /**
     * Verse index from version.getVerseFromRef; a negative value means the reference was not
     * found, and setRef steps it back when the word range starts in an earlier verse.
     */
    int verse = 0;
    /**
     * Set once the reference has been dragged; after that, when there is a background image,
     * setHeight no longer re-centres the reference under the text.
     */
    boolean bBorder = true, bRefHasBeenMoved = false;
    // UI and layout variables
    Paint ShareImageRefPaint = new Paint(), ShareImageTextPaint = new Paint(), ShareImageBkgdPaint = new Paint();
    /**
     * Text scales are multiplied by 72 to get pixel text sizes; the constructor makes the
     * reference scale 0.6 of the text scale, but setTextScale later changes each one on its own.
     */
    float mTextScaleFactor = 1.0f, mRefScaleFactor = 0.6f, mMarginScaleFactor = 1.0f;
    /**
     * Upper bound on the bitmap height in pixels; redoImage clamps viewHeight to it and
     * setTextScale rejects a scale that would exceed it.
     */
    int viewHeightMax = 2000;
    public int borderTopBottomMargin = 0, borderLeftRightMargin = 0;
    /**
     * Width in pixels of the book name when it is drawn as glyphs, 0 otherwise; it adds to
     * totalRefWidth.
     */
    int bookWidth = 0;
    /**
     * Widest laid-out line, recomputed by setHeight and used by dragText to limit horizontal
     * dragging.
     */
    private int maxTextWidth = 0;

    /**
     * lineHeightRef is the reference line height; verticalOfst is a vertical shift added to every
     * word's y when drawing, changed by dragText.
     */
    private int
            iws,			// inter word space (calculated here)
            lineHeight,		// line height in pixels (calculated here)
            lineHeightRef,
            totalRefWidth,	// reference plus book width
            refWdth,		// reference width
            refiws,			// inter word space in ref (calc'd here)
            versionNameWdth,// version name block width
            textHeight, 	// text height in pixels
            verticalOfst;
    /**
     * Set by setLineHeight as spacing plus 0.5, so a spacing of 0.5 gives 1.0, the font's own line
     * height.
     */
    private float lineHeightScaleFactor = 1.0f;
    private int viewWidth;			// view width in pixels
    /**
     * Starts positive so the size checks in readAndSetBgImage and readAndSetBorderImage can pass;
     * setHeight replaces it with textHeight whenever there is no background image.
     */
    public int viewHeight = 5;
    TextStyle textStyle;
    /**
     * True when the reference cannot be resolved; setHeight then skips word layout and DrawText
     * draws the version, the reference and "not found".
     */
    private boolean failed = false;
    /**
     * Reference text drawn at the bottom, built by setRef as book, chapter:verse and an optional
     * range; on failure it holds the raw reference.
     */
    private String fullRef = "";
    private boolean bRefAtBottom = false;
    /**
     * One entry per word in the range; setRef allocates the array and setHeight fills it with
     * positioned words.
     */
    private LocWord[] word = null;
    private int nbrWords = 0;
    // Text file access
    private int firstWord = 0, lastWord = 0;
    public String backgroundImagePath = "";
    /**
     * When non-null, the image's size fixes viewHeight and the text is shrunk to fit it rather
     * than the image growing with the text.
     */
    public Bitmap backgroundImage = null;
    private Bitmap borderImage = null;
    /**
     * Glyph-drawn book name found in version.refBook by the reference's first three letters; null
     * when the book name is part of fullRef as text.
     */
    Reference book = null;
    Version version;
    private boolean bCentered = false;

    /**
     * One-character buffer reused for each glyph drawn, so drawText needs no new string per glyph.
     */
    private char[] glyphCh = new char[1];

    public ShareImage(String ref, Version ver, int width, int fw, int lw, float sf, boolean border, boolean refAtBottom,
            String bgImagePath, boolean bCntrd) {
        viewWidth = width;
        version = ver;
        mTextScaleFactor = sf;
        mRefScaleFactor = sf * 0.6f;
        this.ref = ref;
        bBorder = border;
        bRefAtBottom = refAtBottom;
        firstWord = fw;
        // lw is inclusive; storing lw + 1 makes lastWord exclusive.
        lastWord = lw + 1;
        bCentered = bCntrd;
        backgroundImagePath = bgImagePath;
        Typeface defaultTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        ShareImageTextPaint.setTypeface(TextStyle.loadTypeFace(version, version.fontFileName, defaultTypeface));
        ShareImageTextPaint.setAntiAlias(true);
        // Scales the default size to two thirds; setFontSizes later sets an explicit size from
        // mTextScaleFactor.
        ShareImageTextPaint.setTextSize(ShareImageTextPaint.getTextSize() * 2.0f / 3.0f);
        ShareImageRefPaint.setAntiAlias(true);
        // setRef must run first, because the word count, book and fullRef it sets are read by the
        // layout that setLineHeight triggers through redoImage.
        setRef(ref);
        setLineHeight(BART.ShareImageLineHeightScaleFactor);
        if (!backgroundImagePath.equals("")) {
            // changed is false, so the saved file is decoded as is and the view takes the image's
            // width and height.
            readAndSetBgImage(null, backgroundImagePath, false);
        }
        setFontSizes();
        setBorder(bBorder);
        redoImage();
    }

    private void redoImage() {
        // A border is laid out only when its image was read and no background image is present; a
        // background image takes over the whole view.
        if (bBorder && borderImage != null && backgroundImage == null) {
            borderLeftRightMargin = viewWidth * version.borderMargin[0] / 100;
            // This first pass uses only the horizontal margin, to find whether the text makes the
            // image portrait or landscape.
            setHeight();
            // The border margins depend on the orientation of the image
            if (viewHeight > viewWidth) {
                borderLeftRightMargin = viewWidth * version.borderMargin[0] / 100 + iws;
                borderTopBottomMargin = viewHeight * version.borderMargin[1] / 100 + iws;
            } else {
                borderLeftRightMargin = viewWidth * version.borderMargin[1] / 100 + iws;
                borderTopBottomMargin = viewHeight * version.borderMargin[0] / 100 + iws;
            }
            BART.ShareImageTextLeftMargin = borderLeftRightMargin;
            BART.ShareImageTextRightMargin = borderLeftRightMargin;
            // Recomputed because the new top and bottom margins change the text height.
            setHeight();
            if (backgroundImage != null) {
                while (textHeight > viewHeight && mTextScaleFactor > 0.5) {
                    mTextScaleFactor *= 0.95f;
                    setFontSizes();
                    setHeight();
                }
            }
        } else if (backgroundImage == null) {
            // No border and no background: the text is inset by one inter-word space on each side.
            BART.ShareImageTextLeftMargin = iws;
            BART.ShareImageTextRightMargin = iws;
            borderTopBottomMargin = iws;
            setHeight();
        } else {
            setHeight();
        }
        // Without a background image viewHeight equals textHeight, so the shrink loop below runs
        // only when this clamp has cut the height.
        if (viewHeight > viewHeightMax) viewHeight = viewHeightMax;
        // Shrink the text until it fits into the image
        while (textHeight > viewHeight && mTextScaleFactor > 0.5) {
            mTextScaleFactor *= 0.95f;
            setFontSizes();
            setHeight();
            if (viewHeight > viewHeightMax) viewHeight = viewHeightMax;
        }
        // Layers are painted in order: background colour, background image, border, then text,
        // each later layer over the earlier ones.
        mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        ShareImageBkgdPaint.setColor(BART.ShareImageBkgdColor);
        canvas.drawRect(0, 0, viewWidth, viewHeight, ShareImageBkgdPaint);
        // The border is re-read at the current view size, since the bitmap size may have changed
        // since it was last read.
        if (bBorder) readAndSetBorderImage(getBorderFile());
        if (backgroundImage != null) setBgImage(canvas);
        if (bBorder && borderImage != null) setBorderImage(canvas);
        DrawText(canvas);
    } // end of redoImage

    public void setIncludeRef(boolean b) {
        // bRefAtBottom controls whether setHeight reserves room for the reference and whether
        // DrawText draws it.
        bRefAtBottom = b;
        redoImage();
    }

    public void setCentered(boolean c) {
        bCentered = c;
        redoImage();
    }

    public void setLineHeight(float lineSpacing) {
        // Example: a spacing of 1.0 gives a factor of 1.5, so lines are 1.5 times the font's
        // natural height.
        lineHeightScaleFactor = lineSpacing + 0.5f;
        setFontSizes();
        redoImage();
    }
    @SuppressWarnings("unused")
    public boolean hasBgImage() {return backgroundImage != null;}

    public void setBgImage(Bitmap image) {
        BART.trace("ShareImage","setBgImage");
        // viewWidth and viewHeight are kept; setHeight leaves viewHeight alone once a background
        // image exists.
        backgroundImage = image;
        redoImage();
    }

    public void readAndSetBgImage(Uri imageUri, String imagePath, boolean changed) {
        // Method reads a background image and re-sizes it preserving the aspect ratio
        // so that the width is the width of the ShareImage view and the height is the same ratio
        BART.trace("ShareImage","readAndSetBgImage height="+viewHeight);			// this is debugging

        // Nothing happens, not even a redraw, until the view has a positive size.
        if (viewHeight > 0  && viewWidth > 0) {
            try {
                if (changed) {
                    // A changed image with no URI clears the background and deletes the saved
                    // local copy.
                    if (imageUri == null) {
                        File localFile = new File(BART.ShareImageBkgdImagePath);
                        if (localFile.exists()) {
                            localFile.delete();
                        }
                        backgroundImage = null;
                        redoImage();
                    } else {
                        // The first decode reads only the bounds, to get the raw size without
                        // loading pixels.
                        Rect rect = new Rect(-1, -1, -1, -1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        InputStream in = BART.BARTActivity.getContentResolver().openInputStream(imageUri);
                        BitmapFactory.decodeStream(in, rect, options);
                        in.close();
                        int rawHeight = options.outHeight, rawWidth = options.outWidth, newHeight;
                        options.inSampleSize = 1;
                        options.inJustDecodeBounds = false;
                        // Keeps the aspect ratio at the view's width. Example: view width 1080 and
                        // a 4000x3000 image give 1080*3000/4000 = 810.
                        newHeight = viewWidth * rawHeight/rawWidth;
                        viewHeight = newHeight;
                        mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                        options.outWidth = viewWidth;
                        options.outHeight = viewHeight;
                        InputStream imageIn = BART.BARTActivity.getContentResolver().openInputStream(imageUri);
                        // Decoded at full size from a second stream, then scaled to exactly the
                        // view size.
                        Bitmap bmRaw = BitmapFactory.decodeStream(imageIn);
                        imageIn.close();

                        backgroundImage = Bitmap.createScaledBitmap(bmRaw, viewWidth, viewHeight, true);
                        // save a local copy
                        File localFile = new File(BART.root, "ShareImageFile.jpg");
                        try {
                            FileOutputStream out = new FileOutputStream(localFile);
                            backgroundImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();
                            BART.ShareImageBkgdImagePath = localFile.getPath();
                        } catch (Exception ex) {
                            BART.msg("***** Cannot write local background image: " + ex.getMessage());
                        }
                        BART.ShareImageBkgdImagePath = localFile.getPath();
                    } // end of else
                } else { // not changed
                    // Unchanged image: decoded from the stored path, and the view adopts the
                    // image's own size.
                    backgroundImage = Bitmap.createBitmap(BitmapFactory.decodeFile(imagePath));
                    viewWidth = backgroundImage.getWidth();
                    viewHeight = backgroundImage.getHeight();
                }
                // Position text to left and right edges if there is a background image
                borderLeftRightMargin = borderTopBottomMargin = iws;
            } catch (SecurityException e) {
            } catch (Throwable e) {
                BART.msg("***** Cannot read background image: " + e.getMessage());
            } // end
            redoImage();
        }
    } // end of readAndSetBgImage

    public void setBgImage(Canvas canvas) {
        BART.trace("ShareImage","setBgImage");
        try {
            Paint mBitmapPaint = new Paint();
            // Drawn at the origin without scaling; the image was already scaled to the view size
            // when it was read, and draw errors are ignored.
            canvas.drawBitmap(backgroundImage, 0, 0, mBitmapPaint);
        } catch (Throwable e) {
        }
    } // end of setBgImage

    public void setBorder(boolean b) {
        bBorder = b;
        // The border file is read only when the border is switched on and no image is cached;
        // every other case resets the text margins to one inter-word space.
        if (bBorder && borderImage == null) {
            readAndSetBorderImage(getBorderFile());
        } else {
            // Position text to left/right of frame
            BART.ShareImageTextLeftMargin =
                    BART.ShareImageTextRightMargin =
                            iws;
        }
        redoImage();
    }

    /**
     * Border file name is the version name plus "border.png", or "borderLandscape.png" when the
     * view is wider than tall; a square view uses the portrait file.
     */
    public File getBorderFile() {
        if (version == null) return null;
        String borderFileName;
        borderFileName = version.version + "border.png";
        if (viewWidth > viewHeight) borderFileName = version.version + "borderLandscape.png";
        File bfile = new File(version.versionRoot, borderFileName);
        return bfile;
    }

    public void setBorderImage(Canvas canvas) {
        BART.trace("ShareImage","setBorderImage height="+viewHeight);
        try {
            Paint mBitmapPaint = new Paint();
            canvas.drawBitmap(borderImage, 0, 0, mBitmapPaint);
        } catch (Throwable e) {
        }
    } // end of setBorderImage

    /**
     * Decodes the whole file and scales it to exactly the view size; any failure leaves the
     * previous borderImage in place.
     */
    public void readAndSetBorderImage(File borderFile) {
        BART.trace("ShareImage","readAndSetBorderImage height="+viewHeight);			// this is debugging
        if (viewHeight > 0  && viewWidth > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outHeight = viewHeight;
            options.outWidth = viewWidth;
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            // inJustDecodeBounds ends false, so the decode below returns pixels and not just the
            // bounds.
            options.inJustDecodeBounds = false;
            try {
                Bitmap bmRaw = BitmapFactory.decodeFile(borderFile.getAbsolutePath(), options);
                borderImage = Bitmap.createScaledBitmap(bmRaw, viewWidth, viewHeight, true);
            } catch (Throwable e) {
            }
        }
    } // end of readAndSetBorderImage

    public void setColors() {
        // Paints pick up the current colours from BART; setFontSizes reapplies the shadow
        // settings.
        ShareImageRefPaint.setColor(BART.ShareImageRefTextColor);
        ShareImageTextPaint.setColor(BART.ShareImageTextColor);
        ShareImageBkgdPaint.setColor(BART.ShareImageBkgdColor);
        setFontSizes();
        redoImage();
    }

    // The following method is called with x and y differences in pixels

    public void dragText(float dx, float dy, boolean bText) {
        // The text drag moves both margins by dx, so the text box keeps its width and only shifts
        // sideways.
        if (bText) {
            int maxXOfst = (viewWidth - BART.ShareImageTextLeftMargin - BART.ShareImageTextRightMargin - maxTextWidth)/2;
            if (  bCentered &&
                    ((BART.ShareImageTextLeftMargin +(int)dx + maxXOfst) > 0) &&
                    ((BART.ShareImageTextRightMargin -(int)dx + maxXOfst) > 0)) {
                BART.ShareImageTextLeftMargin +=(int)dx;
                BART.ShareImageTextRightMargin-=(int)dx;
            } else if (!bCentered) {
                // Uncentred text hugs one edge, so the spare width is added only on the side the
                // text does not touch (left for right-to-left, right otherwise) before checking
                // that both sides stay positive.
                if ((  BART.ShareImageTextLeftMargin +(int)dx +
                        (version.bRTL?(viewWidth - BART.ShareImageTextLeftMargin - BART.ShareImageTextRightMargin - maxTextWidth):0)) > 0 &&
                        (  BART.ShareImageTextRightMargin -(int)dx +
                                (version.bRTL?0:(viewWidth - BART.ShareImageTextLeftMargin - BART.ShareImageTextRightMargin - maxTextWidth))) > 0) {
                    BART.ShareImageTextLeftMargin +=(int)dx;
                    BART.ShareImageTextRightMargin-=(int)dx;
                }
            }
            // The vertical limits use 0.6 of the reference font spacing. Example: spacing 60 lets
            // verticalOfst range from -36 up to viewHeight - textHeight + 36.
            int oldVerticalOfst = (int)ShareImageRefPaint.getFontSpacing();
            verticalOfst = (int)(verticalOfst + dy);
            double fOldVerticalOfst = (double) oldVerticalOfst; fOldVerticalOfst *= 0.6;
            int ofst = -(int)(fOldVerticalOfst);
            if (verticalOfst < ofst)
                verticalOfst = ofst;
            else if (verticalOfst > viewHeight - textHeight + (int)fOldVerticalOfst) {
                verticalOfst = (int)(viewHeight - textHeight + (int)fOldVerticalOfst);
            }
            redoImage();
        } else {
            int oldVerticalOfst = (int)ShareImageRefPaint.getFontSpacing();
            bRefHasBeenMoved = true;
            // The reference x is its centre, clamped so that half of totalRefWidth stays inside
            // the view on both sides.
            BART.ShareImageRefXPosn = (int)(BART.ShareImageRefXPosn + dx);
            if (BART.ShareImageRefXPosn-totalRefWidth/2 < 0) BART.ShareImageRefXPosn = (totalRefWidth/2);
            else if (BART.ShareImageRefXPosn+totalRefWidth/2 > viewWidth) BART.ShareImageRefXPosn = viewWidth-(totalRefWidth/2);

            BART.ShareImageRefYPosn = (int)(BART.ShareImageRefYPosn + dy);
            // The reference baseline is kept between 0.6 of the reference font spacing and the
            // bottom of the view.
            if (BART.ShareImageRefYPosn < (int)((double) oldVerticalOfst * 0.6)) BART.ShareImageRefYPosn = ((int)((double) oldVerticalOfst * 0.6));
            else if (BART.ShareImageRefYPosn > viewHeight) BART.ShareImageRefYPosn = (viewHeight);
            redoImage();
        }
    } // end of dragText

    public float setTextScale(float newScaleFactor, boolean bText) {
        // Returns the scale factor actually applied
        if (bText) {
            // The old scale is kept so the change can be undone if the larger text no longer fits.
            Float oldScaleFactor = mTextScaleFactor;
            mTextScaleFactor = newScaleFactor;
            setFontSizes();
            setHeight();
            // Rejected when the height cap is passed or the shifted text would run past the
            // bottom; the returned value is then the old scale.
            if ((viewHeight > viewHeightMax) || ((verticalOfst + textHeight) > viewHeight)) {
                mTextScaleFactor = oldScaleFactor;
                setFontSizes();
                setHeight();
                newScaleFactor = mTextScaleFactor;
            }
        } else {
            // The reference scale is accepted without any fit check.
            mRefScaleFactor = newScaleFactor;
            setFontSizes();
            setHeight();
        }
        redoImage();
        return (newScaleFactor);
    } // end of setTextScale

    public void setMarginScale(float sf, boolean bText) {
        // Only text margins scale, and only when a background image fixes the view size.
        if (!bText) return;
        float sbLeft;
        if (backgroundImage != null) {
            Float oldScaleFactor = mMarginScaleFactor;
            int oldLeft = BART.ShareImageTextLeftMargin;
            int oldRight = BART.ShareImageTextRightMargin;
            mMarginScaleFactor /= sf;
            sbLeft = (float) (viewWidth - BART.ShareImageTextLeftMargin - BART.ShareImageTextRightMargin);
            // Half the change in text box width goes to each margin. Example: a box 800 wide and
            // sf 2 give (400-800)/2 = -200, so each margin shrinks by 200, and a margin that would
            // go negative becomes 0.
            int xOfst = (int) (((sbLeft / sf) - sbLeft) / 2.0f);
            if ((BART.ShareImageTextLeftMargin + xOfst) < 0) BART.ShareImageTextLeftMargin = 0; else BART.ShareImageTextLeftMargin += xOfst;
            if ((BART.ShareImageTextRightMargin + xOfst) < 0) BART.ShareImageTextRightMargin = 0; else BART.ShareImageTextRightMargin += xOfst;
            setHeight();
            // If the text no longer fits inside the view less two inter-word spaces, the old
            // margins and scale are restored.
            if (textHeight > viewHeight - iws * 2) {
                mMarginScaleFactor = oldScaleFactor;
                BART.ShareImageTextLeftMargin = oldLeft;
                BART.ShareImageTextRightMargin = oldRight;
                setHeight();
            }
            redoImage();
        }
    } // end of setMarginScale

    public void setRef(String theRef) {
        BART.debug("ShareImage setRef","setRef "+theRef, Level.INFO);
        Verse v;
        int verse2;
        String CVFullRef;
        // The word count and array are cleared first, so a failed lookup leaves nothing to lay
        // out.
        nbrWords = 0;
        word = null;
        ref = theRef;
        verse = version.getVerseFromRef(ref);
        if (verse < 0) {
            failed = true;
            fullRef = ref;
            return;
        }
        failed = false;
        v = Verse.getVerseFromCache(version, verse);
        // A range of zero or one word is replaced by the whole verse's firstWd and lastWd.
        if (firstWord >= (lastWord - 1)) {
            firstWord = v.firstWd;
            lastWord = v.lastWd;
        }
        nbrWords = lastWord - firstWord;
        // Counts over 10000 words or a first word over 2,000,000 are treated as bad data and leave
        // no words to show.
        if (nbrWords < 0 || nbrWords > 10000 || firstWord > 2000000) {
            BART.debug("***** Error: ShareImage "+theRef+" verse="+verse+" lastWd="+v.lastWd+" firstWd="+v.firstWd);
            BART.msg("***** Error: ShareImage "+theRef+" verse="+verse+" lastWd="+v.lastWd+" firstWd="+v.firstWd);
            nbrWords = 0;
        } else try {
            // Only allocated here; setHeight creates and positions the entries.
            word = new LocWord[nbrWords];
        } catch (Exception e) {
            BART.debug("***** Error: ShareImage "+theRef+" verse="+verse+" lastWd="+v.lastWd+" firstWd="+v.firstWd);
        }
        setFontSizes();
        verse2 = verse;
        Verse vEnd = v;
        // For a range starting before this verse, v and verse step back until v holds the first
        // word, while vEnd stays on the original verse; otherwise vEnd steps forward until it
        // holds the last word.
        if ((firstWord < (lastWord - 1)) && (firstWord < v.firstWd)) {
            // Step back to the verse holding the first word; the original verse ends the range
            while (firstWord < v.firstWd) {
                v = Verse.getVerseFromCache(version, --verse);
            }
        } else if ((firstWord < (lastWord - 1)) && (lastWord > v.lastWd)) {
            // Step forward to the verse holding the last word
            while (lastWord > vEnd.lastWd) {
                vEnd = Verse.getVerseFromCache(version, ++verse2);
            }
        }
        // Uses a glyph book name when English names are off, the version draws glyphs, and refBook
        // has the reference's first three letters upper-cased; fullRef then starts empty because
        // the book is drawn on its own.
        if ((!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs) &&
                (version.refBook != null) &&
                version.refBook.containsKey(theRef.substring(0,3).toUpperCase())) {
            book = version.refBook.get(theRef.substring(0,3).toUpperCase());
            CVFullRef = "";
        } else {
            // Book numbers are 1-based, hence bk - 1; right-to-left versions put a right-to-left
            // mark before the space.
            CVFullRef = version.book[v.bk-1]+(version.bRTL?"\u200F ":" ");	// need to use the raw book name
            book = null;
        }

        // Example: book "John", chapter 3, verse 16 gives "John 3:16".
        CVFullRef += getCVNumber(v.ch, 0)+(version.bRTL?"\u200F:":":");
        CVFullRef += getCVNumber(v.vs, 0);

        // A range adds "-chapter:verse" when it crosses chapters and "-verse" otherwise, e.g.
        // "John 3:16-18".
        if (verse != verse2) {
            if (v.ch != vEnd.ch) {
                CVFullRef += (version.bRTL?"\u200F-":"-")+getCVNumber(vEnd.ch, 0)+(version.bRTL?"\u200F:":":")+
                        getCVNumber(vEnd.vs, vEnd.range);
            } else { // same chapter
                CVFullRef +=	(version.bRTL?"\u200F-":"-")+
                        getCVNumber(vEnd.vs, vEnd.range);
            }
        }
        fullRef = CVFullRef;
    } // end of setRef

    public String getCVNumber(int nbr, int range) {
        StringBuilder CVNum = new StringBuilder("");
        // A negative range means the entry covers several verse numbers. Example: nbr 18, range -2
        // gives "16-18" left-to-right and "18-16" right-to-left; each number is formatted by
        // MainView.nbrToCorrectFormat.
        CVNum.append(version.bRTL?(MainView.nbrToCorrectFormat(nbr,version)+(range < 0?"-"+MainView.nbrToCorrectFormat(nbr+range, version):"")):
                ((range < 0?MainView.nbrToCorrectFormat(nbr+range, version)+"-":"")+MainView.nbrToCorrectFormat(nbr, version)));
        return CVNum.toString();
    }

    public void setHeight() {				// Sets textHeight and all internal object sizes
        int translate = 0, translateX = 0, translateY = 0, leftWdth, secondLeftWdth,
                rowHeight, secondRowHeight, txtWdth, secondTxtWdth;
        maxTextWidth = 0;
        // Without a width there is no layout and textHeight is left unchanged.
        if (viewWidth == 0) return; // No image yet
        // The first baseline sits 0.7 of a line below the top margin.
        rowHeight = borderTopBottomMargin + ((int)(lineHeight*0.7f)); secondRowHeight = rowHeight;
        if (!failed) {
            if (nbrWords>0) {
                if (word==null) BART.debug("Word array is null for version "+version.version);
                leftWdth = viewWidth - BART.ShareImageTextLeftMargin - BART.ShareImageTextRightMargin;
                secondLeftWdth = leftWdth;
                txtWdth = 0; secondTxtWdth = 0;
                int wdTxtWdth, firstVerseWdx = 0, secondVerseWdx = 0;
                // Each word is re-read and re-placed on every call, so scale and margin changes
                // show up in the positions.
                for (int wd=0; wd < nbrWords; wd++) {
                    // Lay out the words line by line, wrapping when a line is full
                    word[wd] = new LocWord(firstWord+wd);
                    // Direction marks, dummy words and words starting with a backslash get no
                    // position and take no width.
                    if (word[wd].directionMark == '\0' && !word[wd].word.startsWith("\\")) {
                        // Overlap from the spacing file: advance times scale times 4. Example:
                        // advance 3 at scale 1.0 takes 12 pixels off the word's share of the line.
                        wdTxtWdth = (int)((float)word[wd].advance * mTextScaleFactor * 4.0f);
                        if ((secondTxtWdth+word[wd].wordWidth-wdTxtWdth) > secondLeftWdth) {
                            secondVerseWdx = wd;
                            // Trigger the translate on the previous block of text
                            translate = 1;
                            secondRowHeight+=lineHeight;
                            if (secondTxtWdth > maxTextWidth) maxTextWidth=secondTxtWdth;
                            if (translate == 1) {
                                if (bCentered) {
                                    translateX = (secondLeftWdth-secondTxtWdth)/2;
                                    for (int i=firstVerseWdx; i<secondVerseWdx; i++)
                                        word[i].x+=(version.bRTL?-translateX:translateX);
                                }
                                secondTxtWdth=0;
                                // Zeroing the overlap keeps the first word of the new line from
                                // being pulled left.
                                wdTxtWdth=0;
                            }
                            firstVerseWdx = secondVerseWdx;
                            translate = 0;
                            translateX = translateY = 0;
                        }
                        // Left-to-right words start at the left margin plus the line's width so
                        // far; right-to-left words are placed leftwards from the right margin.
                        word[wd].x = (version.bRTL?(viewWidth - BART.ShareImageTextRightMargin -
                                word[wd].wordWidth - secondTxtWdth +
                                wdTxtWdth):
                                (BART.ShareImageTextLeftMargin + secondTxtWdth)) + translate*translateX;
                        word[wd].y = secondRowHeight + translate*translateY;
                        // The running line width includes one inter-word space after each word.
                        secondTxtWdth += word[wd].wordWidth + iws - wdTxtWdth;
                    }
                    if (secondTxtWdth > maxTextWidth) maxTextWidth=secondTxtWdth;
                } // end of for loop
                // The last line is centred here, since no wrap follows it.
                if (bCentered) {
                    translateX = (secondLeftWdth-secondTxtWdth)/2;
                    for (int wd=firstVerseWdx; wd < word.length; wd++)
                        word[wd].x+=(version.bRTL?-translateX:translateX);
                }
            } // end of if nbrWords=0
            // Measures "(version)", the text DrawText puts after the reference.
            versionNameWdth = (int)ShareImageRefPaint.measureText("("+version.version+")", 0, version.version.length()+2);
            refWdth = (int)ShareImageRefPaint.measureText(fullRef, 0, fullRef.length());
            // Adds 0.3 of a line below the last baseline.
            rowHeight = (int)(secondRowHeight+lineHeight*0.3f);
            // The reference goes under the text unless a background image exists and the user has
            // dragged it. Example: rowHeight 500 and lineHeightRef 50 give a baseline at 540 plus
            // verticalOfst, and rowHeight becomes 560.
            if (bRefAtBottom && (backgroundImage == null || !bRefHasBeenMoved)) {
                rowHeight = (int)(rowHeight+lineHeightRef*0.8f);
                BART.ShareImageRefXPosn = ((viewWidth-BART.ShareImageTextLeftMargin-BART.ShareImageTextRightMargin)/2+BART.ShareImageTextLeftMargin);
                BART.ShareImageRefYPosn = verticalOfst + rowHeight;
                rowHeight = (int)(rowHeight+lineHeightRef*0.4f);
            }
            // The reference block width: reference, version name and book glyph width plus the
            // gaps, with a second gap only when there is a glyph book name.
            totalRefWidth = refWdth + versionNameWdth +
                    bookWidth +
                    refiws + (bookWidth==0?0:refiws);
        } // end of if !failed
        rowHeight+=borderTopBottomMargin;
        BART.debug("ShareImage", "setRowHeight ref="+ref+" Setting textHeight from "+textHeight+" to "+rowHeight, Level.INFO);
        textHeight=rowHeight;
        // Without a background image the view height follows the text; with one, the image's
        // height stays.
        if (backgroundImage == null) viewHeight = textHeight;
    } // end of setHeight

    // End of routines that handle scaling and dragging
    public void DrawText(Canvas canvas) {
        // Falls back to the font's own height if no line height has been set.
        if (lineHeight == 0) {
            Paint.FontMetricsInt metrics = ShareImageTextPaint.getFontMetricsInt();
            lineHeight = metrics.bottom - metrics.top;
        }
        // The three items share one baseline, separated by inter-word spaces.
        if (failed) { // display version name and "not found" anyhow, this is a user error
            refWdth = (int)ShareImageTextPaint.measureText(ref, 0, ref.length());
            canvas.drawText(version.version, iws, lineHeight+verticalOfst, ShareImageTextPaint);
            canvas.drawText(ref, iws+versionNameWdth+iws, lineHeight+verticalOfst, ShareImageTextPaint);
            canvas.drawText("not found", iws+versionNameWdth+iws+refWdth+iws,
                    lineHeight+verticalOfst, ShareImageTextPaint);
            BART.debug("ShareImage onDraw", "Resizing "+ref+" from "+viewHeight+" to "+lineHeight, Level.INFO);
        } else { // failed == false
            int wordY;
            wordY = -127;
            if (nbrWords>0) {
                if (word == null) {
                    BART.debug("word == null at "+this.ref);
                } else {
                    // Words that were never laid out are created here and keep x and y at 0.
                    if (word[0] == null) {
                        for (int wd=0;wd < nbrWords;wd++)
                            word[wd] = new LocWord(firstWord+wd);
                        wordY = word[0].y;
                    }
                    // Backslash words and direction marks are skipped; displayWord returning true
                    // stops the loop.
                    for (int wd=0;wd < nbrWords;wd++){
                        if (word[wd].word.startsWith("\\")) {
                            // ignore embedded word number field
                        } else {
                            // The colour is reset for each word, since drawing the glyph book name
                            // below changes this paint's colour.
                            ShareImageTextPaint.setColor(BART.ShareImageTextColor);
                            if (word[wd].directionMark == '\0') {
                                if (displayWord(canvas, verse, wd, lineHeight)) break;
                                wordY = word[wd].y;
                            }
                        } // end of if word is an embedded word number field
                    } // end of For loop displaying appropriate words for this Share image
                } // end of word[] = null if
            } // end of nbrWords > 0
            if (bRefAtBottom) {
                // bookOffset starts at the block's left edge for left-to-right and its right edge
                // for right-to-left. Example: centre 500, totalRefWidth 400 gives 300
                // left-to-right.
                int bookOffset = BART.ShareImageRefXPosn;
                bookOffset += (version.bRTL?totalRefWidth/2:-totalRefWidth/2);
                if (!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
                    bookOffset += (version.bRTL?-bookWidth:0);
                    ShareImageTextPaint.setColor(BART.ShareImageRefTextColor);
                    // Set drop shadow
                    if (BART.ShareImageRefShadow)
                        ShareImageTextPaint.setShadowLayer(5, 5, 5, BART.ShareImageRefShadowColor);
                    else
                        ShareImageTextPaint.clearShadowLayer();
                    // The text paint is borrowed at the reference size; sbTextSize is about
                    // mRefScaleFactor after truncation, e.g. 0.6 gives 43 pixels and 43/72 ≈
                    // 0.597.
                    ShareImageTextPaint.setTextSize((int)(72 * mRefScaleFactor));
                    float sbTextSize = ShareImageTextPaint.getTextSize()/72.0f;
                    for (int i=0;i<book.wordGlyph.length;i++) {
                        glyphCh[0] = (char)(book.wordGlyph[i] | 0xF000);
                        canvas.drawText(
                                glyphCh, 0, 1,
                                bookOffset+book.wordGlyphX[i]*sbTextSize,
                                BART.ShareImageRefYPosn+book.wordGlyphY[i]*sbTextSize,
                                ShareImageTextPaint);
                    }
                    // The paint's colour, size and shadow go back to the text settings after the
                    // book glyphs are drawn.
                    ShareImageTextPaint.setColor(BART.ShareImageTextColor);
                    ShareImageTextPaint.setTextSize((int)(72 * mTextScaleFactor));
                    // Moves past the book name and a gap, to where fullRef begins (or ends, for
                    // right-to-left).
                    bookOffset += (version.bRTL?-refiws:bookWidth+refiws);
                    // Set drop shadow
                    if (BART.ShareImageTextShadow)
                        ShareImageTextPaint.setShadowLayer(5, 5, 5, BART.ShareImageTextShadowColor);
                    else
                        ShareImageTextPaint.clearShadowLayer();
                } // end of if BART.bDisplayEnglishBookNames

                // Left-to-right text starts at bookOffset; right-to-left text is shifted left by
                // its width so that it ends there.
                canvas.drawText(fullRef,
                        // Translate from center
                        bookOffset-(version.bRTL?refWdth:0),
                        BART.ShareImageRefYPosn,
                        ShareImageRefPaint);
                // The version name follows the reference after one reference inter-word space.
                canvas.drawText("("+version.version+")",
                        bookOffset+(version.bRTL?-refWdth-refiws:refWdth+refiws)-(version.bRTL?versionNameWdth:0),
                        BART.ShareImageRefYPosn,
                        ShareImageRefPaint);
            } // end of if bRefAtBottom

        } // end of if reference found ( (failed == false)
    } // end of DrawText

    /**
     * Returns true only for a null left-to-right text word, which tells DrawText to stop drawing.
     */
    public boolean displayWord(Canvas canvas, int vs, int wd, int lineHeight) {
        if (version.bRTL) {
            if (version.bDisplayGlyphs) {
                if (word[wd].wordGlyph == null) {
                    BART.debug("Error: word["+wd+"].wordGlyph == null in " + word[wd].word);
                } else {
                    for (int glyphID = 0; glyphID < word[wd].wordGlyph.length; glyphID++) {
                        // The following code assumes that the BART font is Private Use Area (0xF000)
                        // Text positions are handled as floats and are scaled
                        glyphCh[0] = (char)(word[wd].wordGlyph[glyphID] | 0xF000);
                        // Each glyph is drawn at the word's position plus its stored offset scaled
                        // by mTextScaleFactor, shifted down by verticalOfst.
                        canvas.drawText(
                                glyphCh, 0, 1,
                                (float)word[wd].x+(float)(word[wd].wordGlyphX[glyphID]*mTextScaleFactor),
                                (float)word[wd].y+(float)(word[wd].wordGlyphY[glyphID]*mTextScaleFactor)+verticalOfst,
                                ShareImageTextPaint);
                    }
                }
            } else
                canvas.drawText(word[wd].word, word[wd].x, word[wd].y+verticalOfst,
                        ShareImageTextPaint);
        } else { // end of if version.bRTL
            if (version.bDisplayGlyphs) {
                if (word[wd].wordGlyph == null) {
                    BART.debug("Error: word["+wd+"].wordGlyph == null in " + word[wd].word);
                } else {
                    for (int glyphID = 0; glyphID < word[wd].wordGlyph.length; glyphID++) {
                        // The following code assumes that the BART font is Private Use Area (0xF000)
                        // Text positions are handled as floats and are scaled
                        glyphCh[0] = (char)(word[wd].wordGlyph[glyphID] | 0xF000);
                        canvas.drawText(
                                glyphCh, 0, 1,
                                (float)word[wd].x+(float)(word[wd].wordGlyphX[glyphID]*mTextScaleFactor),
                                (float)word[wd].y+(float)(word[wd].wordGlyphY[glyphID]*mTextScaleFactor)+verticalOfst,
                                ShareImageTextPaint);
                    }
                }
            } else {
                if (word[wd].word==null) {
                    // The placeholder text is drawn at the left edge on the word's line.
                    canvas.drawText("null word at "+wd, 0, word[wd].y+verticalOfst, ShareImageTextPaint);
                    return true; // Break main loop
                }
                canvas.drawText(word[wd].word, word[wd].x,
                        word[wd].y+verticalOfst, ShareImageTextPaint);
            }
        } // end of if !version.bRTL
        return false;
    } // end of displayWord

    public void setFontSizes() {
        int iTextSize;
        // Example: scale 1.0 gives a 72-pixel font and an inter-word space of 18; a reference
        // scale of 0.6 gives 43 pixels and a reference gap of 10.
        iTextSize = (int)(72 * mTextScaleFactor);
        iws = iTextSize/4;
        ShareImageTextPaint.setTextSize((float)iTextSize);
        // Set drop shadow
        if (BART.ShareImageTextShadow)
            ShareImageTextPaint.setShadowLayer(5, 5, 5, BART.ShareImageTextShadowColor);
        else
            ShareImageTextPaint.clearShadowLayer();
        Paint.FontMetricsInt metrics = ShareImageTextPaint.getFontMetricsInt();
        // Line height is the font's top-to-bottom span times lineHeightScaleFactor.
        lineHeight = (int)((metrics.bottom-metrics.top)*lineHeightScaleFactor);

        iTextSize = (int) (72 * mRefScaleFactor);
        refiws = iTextSize/4;
        ShareImageRefPaint.setTextSize((float) iTextSize);
        metrics = ShareImageRefPaint.getFontMetricsInt();
        ShareImageRefPaint.setColor(BART.ShareImageRefTextColor);
        // Set drop shadow
        if (BART.ShareImageRefShadow)
            ShareImageRefPaint.setShadowLayer(5, 5, 5, BART.ShareImageRefShadowColor);
        else
            ShareImageRefPaint.clearShadowLayer();
        lineHeightRef = (int)((metrics.bottom-metrics.top)*lineHeightScaleFactor);
        // Measured without brackets; setHeight later re-measures it with them.
        versionNameWdth = (int)ShareImageRefPaint.measureText(version.version, 0, version.version.length());
        bookWidth = 0;
        if (!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs && book != null) {
            // The text paint is borrowed at the reference size to scale the book's glyph width,
            // then set back to the text size.
            ShareImageTextPaint.setTextSize((float)iTextSize);
            float sbTextSize = ShareImageTextPaint.getTextSize()/72.0f;
            bookWidth = (int)(book.wordWidth*sbTextSize);
            ShareImageTextPaint.setTextSize((float)(int)(72.0f*mTextScaleFactor));
        }
    } // end of setFontSizes

    /**
     * A single word read from the version's random-access word files: either a UTF string measured
     * with the text paint, or glyph codes with offsets and a stored width scaled by
     * mTextScaleFactor.
     */
    public class LocWord {
        public String word = "";
        // Rather than storing the glyphs as kludged Strings, store them as arrays of glyphs
        // and associated x & y offsets
        short [] wordGlyph = null;
        short [] wordGlyphX = null;
        short [] wordGlyphY = null;
        int
                rawWordWidth = 0,
                wordWidth = 0;
        char 	directionMark = '\0';
        byte	advance = 0; // length-linked character spacing (if any)
        int		x = 0, y = 0, wordInx;

        public LocWord(int wd) { // constructor
            short glyphLength;
            try {
                boolean isHebrew = "HEB".equals(version.version);
                // Fixed-size records: a 2-byte index (3 for "HEB"), the same again when there is a
                // gloss, plus 4 bytes. Example: word 10, not Hebrew, with gloss: (2+2+4)*10 = 80.
                version.wordPtrFile.seek(((isHebrew?3:2)+(version.bHasGloss?(isHebrew?3:2):0)+4)*wd);
                if (isHebrew) {
                    // Hebrew indexes are 24 bits: a high byte shifted left 16 plus an unsigned
                    // short.
                    wordInx = (version.wordPtrFile.readUnsignedByte()<<16) +
                            version.wordPtrFile.readUnsignedShort();
                } else {
                    wordInx = version.wordPtrFile.readUnsignedShort();
                    if (wordInx >= (65535-2)) { // it's a direction mark
                        // Values 65533 to 65535 become direction marks 3 to 1 through the char
                        // cast; any non-zero mark makes layout and drawing skip the word.
                        directionMark = (char) -wordInx;
                        return;
                    }
                    // 65532 is just below the direction-mark values, so it gets its own check.
                    if (wordInx == 65532) { // it's a dummy word
                        directionMark = Word.DUMMY_WORD;
                        return;
                    }
                }
                if (version.bHasGloss)
                    version.wordPtrFile.skipBytes(isHebrew?3:2);
                // A negative next byte adds 65536, extending the index past 16 bits.
                if (version.wordPtrFile.readByte() < 0)
                    wordInx+=65536;
                // The offset file holds one 4-byte int per word index, giving the word's position
                // in the word file.
                version.wordOfstFile.seek(4*wordInx);
                version.wordFile.seek(version.wordOfstFile.readInt());
                if (version.bDisplayGlyphs) {
                    // Glyph record: unsigned raw width, glyph count, then a code, x offset and y
                    // offset per glyph; with a count of 0 or less, word stays empty.
                    rawWordWidth = version.wordFile.readUnsignedShort();
                    wordWidth = (int)(mTextScaleFactor*(float)rawWordWidth);
                    glyphLength = version.wordFile.readShort();
                    if (glyphLength <= 0) {
                        if (glyphLength < 0) BART.debug("Word size < 0");
                    } else { // Now read in glyphs etc
                        wordGlyph = new short[glyphLength];
                        wordGlyphX = new short[glyphLength];
                        wordGlyphY = new short[glyphLength];
                        for (int i=0; i<glyphLength; i++) {
                            wordGlyph[i] = version.wordFile.readShort();
                            wordGlyphX[i] = version.wordFile.readShort();
                            wordGlyphY[i] = version.wordFile.readShort();
                        }
                        word = version.getStrippedWordExceptHEB(wordInx);
                    }
                } else {
                    word = version.wordFile.readUTF();
                    // Measured with the text paint's current size, so the size must already be set
                    // when the word is read.
                    wordWidth = (int)ShareImageTextPaint.measureText(word);
                }
                // is there any character spacing information?
                try {
                    // The spacing file holds one byte per word position; when it is missing or too
                    // short, advance stays 0.
                    if (version.wordSpacingFile != null && wd < version.wordSpacingFile.length()) {
                        version.wordSpacingFile.seek(wd);
                        advance = version.wordSpacingFile.readByte();
                    }
                } catch (IOException e) {
                    BART.debug(BART.class.getName()+" setRowHeight", "Error: failed to read from word spacing file", Level.SEVERE);
                }
            } catch (IOException e) {
                // On a read failure the word keeps its defaults: empty text, zero width and no
                // glyphs.
                BART.msg(Strings.getString("serious_error","4")+
                        " in version "+version.version);
                BART.debug("ShareImage Word", "***** IOException: in Word("+wd+") "+e.getMessage(), Level.WARNING);
            } // end of try/catch IOException
        } // end of constructor
    } // end of class LocWord

} // end of class ShareImage
